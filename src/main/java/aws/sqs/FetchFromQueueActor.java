/*
 * Receives messages from one SQS queue when a master actor asks. Each StartFetchingMessage leads
 * to one long-polling receive with the client made in preStart. The result, possibly empty, goes
 * back to the master given to props as a FetchFromQueueTempReport, and the master reads an empty
 * report as this worker being done.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker of FetchFromQueueMaster: on each StartFetchingMessage it receives up to 10 messages and
 * answers the master with what it got, an empty list when the call threw.
 */
public class FetchFromQueueActor extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(FetchFromQueueActor.class);
    /**
     * Long polling: a receive waits up to this many seconds for a message before it returns an
     * empty list, so a worker reports nothing only after the queue stayed empty this long.
     */
    private static final int WAIT_FOR_MESSAGES_IN_SEC = 5;
    private final String queueUrl;
    private final Region region;
    private final ActorRef master;
    private AmazonSQS sqs;

    private FetchFromQueueActor(String queueUrl, Region region, ActorRef master) {
        this.queueUrl = queueUrl;
        this.region = region;
        this.master = master;
    }

    public static Props props(final String queueUrl, final Region region, final ActorRef master) {
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new FetchFromQueueActor(queueUrl, region, master);
            }
        });
    }

    @Override
    public void preStart() {
        sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);
    }

    @Override
    public void postStop() {
        sqs.shutdown();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof FetchFromQueueMaster.StartFetchingMessage) {
            // Starts empty so that a thrown call still yields a report; the master then counts
            // this worker as finished, the same as for an empty queue.
            List<Message> messages = new ArrayList<Message>();
            try {
                // 10 is the most one receive returns. Received messages stay in the queue and
                // become visible again unless they are deleted by receipt handle.
                messages = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).
                        withMaxNumberOfMessages(10).
                        withWaitTimeSeconds(WAIT_FOR_MESSAGES_IN_SEC)).getMessages();
            } catch (Exception e) {
                logger.warn("onReceive() : could not receive messages", e);
            }
            // Sent with getSelf() as sender; the master replies to that sender to make this worker
            // fetch again.
            master.tell(new FetchFromQueueMaster.FetchFromQueueTempReport(messages), getSelf());
        } else {
            unhandled(message);
        }
    }
}
