/*
 * Stand-in for the IoT control-plane client of aws-android-sdk-iot: 2.15.2, the newest version
 * served, reads AmazonWebServiceClient's timeOffset as an int where core 2.81.1 keeps a long, so
 * each of its calls ends in NoSuchFieldError. This client has the members IoT_Service calls and
 * sends the same requests through core 2.81.1, with the iot package's own marshallers and
 * unmarshallers.
 */
package com.amazonaws.services.iot;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.JsonErrorResponseHandler;
import com.amazonaws.http.JsonResponseHandler;
import com.amazonaws.services.iot.model.AttachPolicyRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;
import com.amazonaws.services.iot.model.transform.AttachPolicyRequestMarshaller;
import com.amazonaws.services.iot.model.transform.CreateKeysAndCertificateRequestMarshaller;
import com.amazonaws.services.iot.model.transform.CreateKeysAndCertificateResultJsonUnmarshaller;
import com.amazonaws.services.iot.model.transform.ResourceNotFoundExceptionUnmarshaller;
import com.amazonaws.transform.JsonErrorUnmarshaller;
import com.amazonaws.transform.JsonUnmarshallerContext;
import com.amazonaws.transform.Unmarshaller;

import java.util.List;

public class AWSIotClient extends AmazonWebServiceClient {
    private final AWSCredentialsProvider credentials;

    public AWSIotClient(AWSCredentialsProvider credentials) {
        super(new ClientConfiguration());
        this.credentials = credentials;
        endpointPrefix = "iot";
    }

    public CreateKeysAndCertificateResult createKeysAndCertificate(CreateKeysAndCertificateRequest request) {
        return invoke(new CreateKeysAndCertificateRequestMarshaller().marshall(request),
                new CreateKeysAndCertificateResultJsonUnmarshaller());
    }

    public void attachPolicy(AttachPolicyRequest request) {
        invoke(new AttachPolicyRequestMarshaller().marshall(request), null);
    }

    private <T> T invoke(Request<?> request, Unmarshaller<T, JsonUnmarshallerContext> unmarshaller) {
        request.setEndpoint(endpoint);
        request.setTimeOffset(timeOffset);
        ExecutionContext context = createExecutionContext(request);
        context.setCredentials(credentials.getCredentials());
        return client.execute(request, new JsonResponseHandler<>(unmarshaller),
                new JsonErrorResponseHandler(List.of(new ResourceNotFoundExceptionUnmarshaller(), new JsonErrorUnmarshaller())),
                context).getAwsResponse();
    }
}
