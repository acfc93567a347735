package thermostat;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPolicyRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the thermostat stand-in: its WiFi link to the cloud, through the AWS IoT SDK. It gets a
 * certificate of its own from the cloud's IoT service (with the credentials it is given), joins the
 * MQTT broker with it, subscribes to its topic "<Control_Type> <serial>" and publishes there the
 * reply to each command it hears while switched on (its own replies it does not answer).
 */
class Mqtt {
    Mqtt(Thermostat thermostat, AWSCredentialsProvider credentials, String endpoint) throws IOException {
        AWSIotClient iot = new AWSIotClient(credentials);
        iot.setRegion(Region.getRegion(Regions.US_EAST_1));
        CreateKeysAndCertificateResult made = iot.createKeysAndCertificate(new CreateKeysAndCertificateRequest().withSetAsActive(true));
        iot.attachPolicy(new AttachPolicyRequest().withPolicyName("thermostat").withTarget(made.getCertificateArn()));
        String dir = Files.createTempDirectory("thermostat").toString();
        AWSIotKeystoreHelper.saveCertificateAndPrivateKey("thermostat", made.getCertificatePem(), made.getKeyPair().getPrivateKey(), dir, "keys", "thermostat");
        String topic = thermostat.type + " " + thermostat.serial;
        AWSIotMqttManager mqtt = new AWSIotMqttManager(topic.replace(' ', '-'), endpoint);
        mqtt.connect(AWSIotKeystoreHelper.getIotKeystore("thermostat", dir, "keys", "thermostat"), (status, error) -> {
            if (status == AWSIotMqttClientStatus.Connected) {
                mqtt.subscribeToTopic(topic, AWSIotMqttQos.QOS0, (from, data) -> {
                    String reply = thermostat.on ? thermostat.reply(new String(data, StandardCharsets.UTF_8)) : null;
                    if (reply != null) {
                        mqtt.publishString(reply, topic, AWSIotMqttQos.QOS0);
                    }
                });
            }
        });
    }
}
