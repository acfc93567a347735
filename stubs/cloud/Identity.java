/*
 * Stand-in for the Cognito identity pool (the SDK's CognitoCachingCredentialsProvider): an
 * identity id for each user-pool user and temporary credentials for it, given only for an ID
 * token of the user pool sent under its provider name. DynamoDB and IoT accept only requests
 * signed with credentials it gave and that have not expired.
 */
package cloud;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Identity {
    private final String region;
    private final UserPool pool;
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, Long> accessKeys = new HashMap<>();

    Identity(String region, UserPool pool) {
        this.region = region;
        this.pool = pool;
    }

    synchronized JsonObject handle(String action, JsonObject in) {
        JsonObject logins = in.getAsJsonObject("Logins");
        if (logins == null || logins.size() != 1) {
            throw new Cloud.Fault("NotAuthorizedException", "Unauthenticated access is not supported for this identity pool.");
        }
        String provider = logins.keySet().iterator().next();
        JsonObject claims = pool.verify(Cloud.string(logins, provider));
        if (!claims.get("iss").getAsString().equals("https://" + provider)) {
            throw new Cloud.Fault("NotAuthorizedException", "Invalid login token. Issuer doesn't match providerName");
        }
        String identityId = identities.computeIfAbsent(claims.get("sub").getAsString(), sub -> region + ":" + UUID.randomUUID());
        JsonObject out = new JsonObject();
        out.addProperty("IdentityId", identityId);
        switch (action) {
            case "GetId":
                return out;
            case "GetCredentialsForIdentity": {
                if (!identityId.equals(Cloud.string(in, "IdentityId"))) {
                    throw new Cloud.Fault("NotAuthorizedException", "Logins don't match. Please include at least one valid login for this identity or identity pool.");
                }
                long expiration = System.currentTimeMillis() / 1000 + 3600;
                String accessKey = "ASIA" + Cloud.hex(10).toUpperCase();
                accessKeys.put(accessKey, expiration);
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", accessKey);
                credentials.addProperty("SecretKey", Cloud.hex(20));
                credentials.addProperty("SessionToken", Cloud.hex(64));
                credentials.addProperty("Expiration", expiration);
                out.add("Credentials", credentials);
                return out;
            }
            default:
                throw new Cloud.Fault("InvalidActionException", "The action " + action + " is not valid for this endpoint.");
        }
    }

    /** Checks that a request is signed with credentials this pool gave out. */
    synchronized void caller(String authorization) {
        int at = authorization == null ? -1 : authorization.indexOf("Credential=");
        String accessKey = at < 0 ? "" : authorization.substring(at + 11, authorization.indexOf('/', at));
        Long expiration = accessKeys.get(accessKey);
        if (expiration == null || expiration < System.currentTimeMillis() / 1000) {
            throw new Cloud.Fault(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
    }
}
