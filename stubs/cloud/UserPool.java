/*
 * Stand-in for the Cognito user pool (the SDK's CognitoUserPool and CognitoUser): sign-up with a
 * confirmation code, resend, the SRP log-in (USER_SRP_AUTH, then PASSWORD_VERIFIER, checked
 * against the verifier kept from the password), forgotten password and delete. Codes go to the
 * mail file, its stand-in for e-mail. Tokens are JWTs signed with the stand-in's own key.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class UserPool {
    // The SRP group and generator the SDK's client side uses (RFC 5054, 3072 bits).
    private static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
            + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D"
            + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
            + "DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64"
            + "ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6B"
            + "F12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB31"
            + "43DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));

    private static final class User {
        final String sub = UUID.randomUUID().toString();
        final Map<String, String> attributes = new HashMap<>();
        boolean confirmed;
        BigInteger salt, verifier;
        String code, resetCode;
    }

    /** A log-in between its two steps, found again by its secret block. */
    private static final class Login {
        final String username;
        final BigInteger a, b, B;

        Login(String username, BigInteger a, BigInteger b, BigInteger B) {
            this.username = username;
            this.a = a;
            this.b = b;
            this.B = B;
        }
    }

    private final String poolName, issuer;
    private final File mail;
    private final byte[] signingKey = new byte[32];
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();

    UserPool(String poolId, File mail, JsonArray seed) throws IOException {
        this.poolName = poolId.substring(poolId.indexOf('_') + 1);
        this.issuer = "https://cognito-idp." + poolId.substring(0, poolId.indexOf('_')) + ".amazonaws.com/" + poolId;
        this.mail = mail;
        Cloud.RANDOM.nextBytes(signingKey);
        Files.writeString(mail.toPath(), "");
        for (JsonElement e : seed) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            for (String name : new String[]{"email", "name", "family_name"}) {
                user.attributes.put(name, Cloud.string(u, name));
            }
            user.confirmed = u.get("confirmed").getAsBoolean();
            setPassword(Cloud.string(u, "email"), user, Cloud.string(u, "password"));
            users.put(Cloud.string(u, "email"), user);
        }
    }

    synchronized JsonObject handle(String action, JsonObject in) {
        // The request's ClientId is never checked against an app client, where Cognito answers
        // ResourceNotFoundException for an unknown client.
        String username = Cloud.string(in, "Username");
        JsonObject out = new JsonObject();
        switch (action) {
            case "SignUp": {
                if (users.containsKey(username)) {
                    throw new Cloud.Fault("UsernameExistsException", "An account with the given email already exists.");
                }
                User user = new User();
                for (JsonElement a : in.getAsJsonArray("UserAttributes")) {
                    user.attributes.put(Cloud.string(a.getAsJsonObject(), "Name"), Cloud.string(a.getAsJsonObject(), "Value"));
                }
                // No password policy is applied here or in ConfirmForgotPassword, so any password
                // is taken, where Cognito refuses one that breaks the pool's policy with
                // InvalidPasswordException.
                setPassword(username, user, Cloud.string(in, "Password"));
                users.put(username, user);
                user.code = send(user, "Your verification code");
                out.addProperty("UserConfirmed", false);
                out.addProperty("UserSub", user.sub);
                out.add("CodeDeliveryDetails", delivery(user));
                return out;
            }
            case "ConfirmSignUp": {
                User user = known(username, "Username/client id combination not found.");
                if (user.confirmed) {
                    throw new Cloud.Fault("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
                }
                checkCode(user.code, Cloud.string(in, "ConfirmationCode"));
                user.confirmed = true;
                user.code = null;
                return out;
            }
            case "ResendConfirmationCode": {
                User user = known(username, "Username/client id combination not found.");
                if (user.confirmed) {
                    throw new Cloud.Fault("InvalidParameterException", "User is already confirmed.");
                }
                user.code = send(user, "Your verification code");
                out.add("CodeDeliveryDetails", delivery(user));
                return out;
            }
            case "ForgotPassword": {
                User user = known(username, "Username/client id combination not found.");
                user.resetCode = send(user, "Your password reset code");
                out.add("CodeDeliveryDetails", delivery(user));
                return out;
            }
            case "ConfirmForgotPassword": {
                User user = known(username, "Username/client id combination not found.");
                checkCode(user.resetCode, Cloud.string(in, "ConfirmationCode"));
                setPassword(username, user, Cloud.string(in, "Password"));
                user.resetCode = null;
                return out;
            }
            case "InitiateAuth":
                return initiateAuth(in);
            case "RespondToAuthChallenge":
                return respondToAuthChallenge(in);
            case "DeleteUser": {
                // Any unexpired token this pool signed is taken, an ID token as well, where
                // Cognito's DeleteUser accepts only an access token.
                String name = verify(Cloud.string(in, "AccessToken")).get("username").getAsString();
                known(name, "User does not exist.");
                users.remove(name);
                return out;
            }
            default:
                throw new Cloud.Fault("InvalidActionException", "The action " + action + " is not valid for this endpoint.");
        }
    }

    /** USER_SRP_AUTH: the server's half of the SRP exchange for the user's verifier. */
    private JsonObject initiateAuth(JsonObject in) {
        JsonObject params = in.getAsJsonObject("AuthParameters");
        // Only the SRP flow is served, so REFRESH_TOKEN_AUTH with the RefreshToken returned after
        // log-in fails here, as does USER_PASSWORD_AUTH, though Cognito supports both.
        if (!"USER_SRP_AUTH".equals(Cloud.string(in, "AuthFlow"))) {
            throw new Cloud.Fault("InvalidParameterException", "Unsupported AuthFlow " + Cloud.string(in, "AuthFlow"));
        }
        String username = Cloud.string(params, "USERNAME");
        User user = known(username, "User does not exist.");
        BigInteger a = new BigInteger(Cloud.string(params, "SRP_A"), 16);
        if (a.mod(N).signum() == 0) {
            throw new Cloud.Fault("InvalidParameterException", "SRP_A is not valid.");
        }
        BigInteger b = new BigInteger(1024, Cloud.RANDOM).mod(N);
        BigInteger B = K.multiply(user.verifier).add(G.modPow(b, N)).mod(N);
        byte[] block = new byte[64];
        Cloud.RANDOM.nextBytes(block);
        String secretBlock = Base64.getEncoder().encodeToString(block);
        logins.put(secretBlock, new Login(username, a, b, B));
        JsonObject challenge = new JsonObject();
        challenge.addProperty("SALT", user.salt.toString(16));
        challenge.addProperty("SRP_B", B.toString(16));
        challenge.addProperty("SECRET_BLOCK", secretBlock);
        challenge.addProperty("USER_ID_FOR_SRP", username);
        challenge.addProperty("USERNAME", username);
        JsonObject out = new JsonObject();
        out.addProperty("ChallengeName", "PASSWORD_VERIFIER");
        out.add("ChallengeParameters", challenge);
        return out;
    }

    /** PASSWORD_VERIFIER: the client's signature must be the one only the right password gives. */
    private JsonObject respondToAuthChallenge(JsonObject in) {
        JsonObject answer = in.getAsJsonObject("ChallengeResponses");
        Login login = logins.remove(Cloud.string(answer, "PASSWORD_CLAIM_SECRET_BLOCK"));
        if (login == null || !users.containsKey(login.username)) {
            throw new Cloud.Fault("NotAuthorizedException", "Invalid session for the user.");
        }
        User user = users.get(login.username);
        BigInteger u = new BigInteger(1, sha256(login.a.toByteArray(), login.B.toByteArray()));
        BigInteger s = login.a.multiply(user.verifier.modPow(u, N)).modPow(login.b, N);
        byte[] key = hmac(hmac(u.toByteArray(), s.toByteArray()), "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[]{1});
        byte[] signature = hmac(java.util.Arrays.copyOf(key, 16), poolName.getBytes(StandardCharsets.UTF_8),
                login.username.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(Cloud.string(answer, "PASSWORD_CLAIM_SECRET_BLOCK")),
                Cloud.string(answer, "TIMESTAMP").getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(signature, Base64.getDecoder().decode(Cloud.string(answer, "PASSWORD_CLAIM_SIGNATURE")))) {
            throw new Cloud.Fault("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!user.confirmed) {
            throw new Cloud.Fault("UserNotConfirmedException", "User is not confirmed.");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject id = claims(user, login.username, now, "id");
        id.addProperty("aud", Cloud.string(in, "ClientId"));
        id.addProperty("email_verified", true);
        user.attributes.forEach(id::addProperty);
        JsonObject access = claims(user, login.username, now, "access");
        access.addProperty("client_id", Cloud.string(in, "ClientId"));
        access.addProperty("username", login.username);
        JsonObject result = new JsonObject();
        result.addProperty("IdToken", sign(id));
        result.addProperty("AccessToken", sign(access));
        result.addProperty("RefreshToken", Cloud.hex(64));
        result.addProperty("ExpiresIn", 3600);
        result.addProperty("TokenType", "Bearer");
        JsonObject out = new JsonObject();
        out.add("ChallengeParameters", new JsonObject());
        out.add("AuthenticationResult", result);
        return out;
    }

    /** The claims of a token this pool signed and that has not expired; NotAuthorized otherwise. */
    JsonObject verify(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]),
                hmac(signingKey, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)))) {
            throw new Cloud.Fault("NotAuthorizedException", "Invalid login token.");
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new Cloud.Fault("NotAuthorizedException", "Invalid login token. Token expired.");
        }
        return claims;
    }

    private JsonObject claims(User user, String username, long now, String use) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.sub);
        claims.addProperty("iss", issuer);
        claims.addProperty("cognito:username", username);
        claims.addProperty("token_use", use);
        claims.addProperty("auth_time", now);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        return claims;
    }

    private String sign(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Tokens are signed with HMAC-SHA256 under the random key drawn when the pool is built, so
        // only verify can check them. Cognito signs with RS256 and names the key in a kid header.
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64.encodeToString(hmac(signingKey, body.getBytes(StandardCharsets.UTF_8)));
    }

    private void setPassword(String username, User user, String password) {
        user.salt = new BigInteger(128, Cloud.RANDOM);
        byte[] inner = sha256((poolName + username + ":" + password).getBytes(StandardCharsets.UTF_8));
        user.verifier = G.modPow(new BigInteger(1, sha256(user.salt.toByteArray(), inner)), N);
    }

    private User known(String username, String message) {
        User user = users.get(username);
        if (user == null) {
            throw new Cloud.Fault("UserNotFoundException", message);
        }
        return user;
    }

    /**
     * A code stays good until it is used or replaced by a new one, where Cognito lets codes expire
     * and answers ExpiredCodeException for an old one.
     */
    private static void checkCode(String expected, String code) {
        if (expected == null || !expected.equals(code)) {
            throw new Cloud.Fault("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
    }

    /** Mails a fresh six-digit code to the user's e-mail address, that is, writes it to the mail file. */
    private String send(User user, String subject) {
        String code = String.format("%06d", Cloud.RANDOM.nextInt(1_000_000));
        String line = "To: " + user.attributes.get("email") + "  Subject: " + subject + "  Code: " + code + "\n";
        try {
            Files.writeString(mail.toPath(), line, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.print("mail " + line);
        return code;
    }

    private static JsonObject delivery(User user) {
        String email = user.attributes.get("email");
        JsonObject details = new JsonObject();
        details.addProperty("Destination", email.charAt(0) + "***@" + email.charAt(email.indexOf('@') + 1) + "***");
        details.addProperty("DeliveryMedium", "EMAIL");
        details.addProperty("AttributeName", "email");
        return details;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
