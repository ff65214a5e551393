/*
 * Deletes messages from one SQS queue for a master actor. Each DeleteTheseMessages becomes one
 * DeleteMessageBatch call, built from each entry's "receiptHandle" and made with the client that
 * preStart created. The master given to props then gets a DeleteResult, also when the call throws.
 * The client lives from preStart to postStop, so onReceive runs only while it exists.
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
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker of DeleteFromQueueMaster: deletes each batch of at most 10 messages it gets with one
 * DeleteMessageBatch call and answers the master with how many were deleted and how many failed.
 */
public class DeleteFromQueueActor extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(DeleteFromQueueActor.class);
    private final String queueUrl;
    private final Region region;
    private final ActorRef master;
    /**
     * Made in preStart and shut down in postStop; each worker instance holds its own client.
     */
    private AmazonSQS sqs;

    private DeleteFromQueueActor(String queueUrl, Region region, ActorRef master) {
        this.queueUrl = queueUrl;
        this.region = region;
        this.master = master;
    }

    public static Props props(final String queueUrl, final Region region, final ActorRef master) {
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new DeleteFromQueueActor(queueUrl, region, master);
            }
        });
    }

    @Override
    public void preStart() {
        // Credentials come from a properties file on the classpath; setRegion follows so that
        // calls go to the region the master resolved.
        sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);
    }

    @Override
    public void postStop() {
        sqs.shutdown();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof DeleteFromQueueMaster.DeleteTheseMessages) {
            DeleteFromQueueMaster.DeleteTheseMessages deleteTheseMessages = (DeleteFromQueueMaster.DeleteTheseMessages) message;
            // Entry ids are the indexes 0, 1, 2, and so on, unique inside one request as a batch
            // call needs; the result names its successful and failed entries by these ids.
            List<DeleteMessageBatchRequestEntry> entries = new ArrayList<DeleteMessageBatchRequestEntry>();
            for (int i = 0; i < deleteTheseMessages.messages.size(); i++) {
                entries.add(new DeleteMessageBatchRequestEntry(String.valueOf(i),
                        deleteTheseMessages.messages.get(i).get("receiptHandle")));
            }
            int deletedAmount = 0;
            // Starts with every entry counted as failed, so a thrown call still tells the master
            // that the whole batch was not deleted, e.g. DeleteResult(0, 7) for 7 entries.
            int failedAmount = entries.size();
            try {
                DeleteMessageBatchResult result = sqs.deleteMessageBatch(queueUrl, entries);
                // With a reply, both counts come from the result; entries rejected one by one land
                // in getFailed while the call itself succeeds.
                deletedAmount = result.getSuccessful().size();
                failedAmount = result.getFailed().size();
            } catch (Exception e) {
                logger.warn("onReceive() : could not delete messages", e);
            }
            // Answers the master from props rather than getSender(), with getSelf() as sender.
            master.tell(new DeleteResult(deletedAmount, failedAmount), getSelf());
        } else {
            unhandled(message);
        }
    }

    /**
     * Per-batch tally that DeleteFromQueueMaster adds into its running totals.
     */
    public static class DeleteResult {
        public final int deletedAmount;
        public final int failedAmount;

        public DeleteResult(int deletedAmount, int failedAmount) {
            this.deletedAmount = deletedAmount;
            this.failedAmount = failedAmount;
        }
    }
}
