package aws.sqs;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads queues of the SQS stand-in through the SDK, as the code under test reaches them.
 */
class SqsTestSupport {
    static final String REGION = "US_EAST_1";

    static AmazonSQS client() {
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(Region.getRegion(Regions.valueOf(REGION)));
        return sqs;
    }

    /**
     * Receives the bodies of a queue, that the code under test may still be creating, until at
     * least the expected number came and a receive gives nothing more, or a minute passed. Sorted.
     */
    static List<String> receiveBodies(AmazonSQS sqs, String queueName, int expected) throws InterruptedException {
        List<String> bodies = new ArrayList<String>();
        // One minute from now, in milliseconds.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            List<Message> messages;
            try {
                messages = sqs.receiveMessage(new ReceiveMessageRequest(sqs.getQueueUrl(queueName).getQueueUrl())
                        .withMaxNumberOfMessages(10).withWaitTimeSeconds(2)).getMessages();
            } catch (QueueDoesNotExistException notYet) {
                Thread.sleep(500);
                continue;
            }
            for (Message eachMessage : messages) {
                bodies.add(eachMessage.getBody());
            }
            // Stops only after an empty receive, so bodies beyond the expected count are still
            // collected and make the comparison fail.
            if (messages.isEmpty() && bodies.size() >= expected) {
                break;
            }
        }
        // Sorted so the result can be compared with ids(), which sorts the same way.
        Collections.sort(bodies);
        return bodies;
    }

    /**
     * Sorted ids prefix-0 to prefix-(amount - 1).
     */
    static List<String> ids(String prefix, int amount) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < amount; i++) {
            ids.add(prefix + "-" + i);
        }
        // The sort is by text: "id-10" comes before "id-2".
        Collections.sort(ids);
        return ids;
    }
}
