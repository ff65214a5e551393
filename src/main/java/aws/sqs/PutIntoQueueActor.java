/*
 * Sends messages into one SQS queue for a master actor. Each MessageBucket becomes one
 * SendMessageBatch call whose entries are the "body" values. If no entry failed, the same bucket
 * goes back to the master as a receipt; otherwise the master gets it wrapped in a
 * TryAgainMessageBucket. The client is made in preStart and shut down in postStop, and every
 * answer goes to the master given to props, not to the sender.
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
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker of PutIntoQueueMaster: sends each bucket it gets with one SendMessageBatch call and
 * answers the master with the bucket when every entry was sent, or with a TryAgainMessageBucket
 * when an entry failed or the call threw.
 */
public class PutIntoQueueActor extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(PutIntoQueueActor.class);
    private final String queueUrl;
    private final Region region;
    private final ActorRef master;
    private AmazonSQS sqs;

    private PutIntoQueueActor(String queueUrl, Region region, ActorRef master) {
        this.queueUrl = queueUrl;
        this.region = region;
        this.master = master;
    }

    public static Props props(final String queueUrl, final Region region, final ActorRef master) {
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new PutIntoQueueActor(queueUrl, region, master);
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
        if (message instanceof MessageBucket) {
            MessageBucket bucket = (MessageBucket) message;
            List<SendMessageBatchRequestEntry> entries = new ArrayList<SendMessageBatchRequestEntry>();
            for (int i = 0; i < bucket.messages.size(); i++) {
                // Entry ids are the bucket indexes, unique inside one call; the bucket must hold
                // at most 10 entries, the most one batch call takes.
                entries.add(new SendMessageBatchRequestEntry(String.valueOf(i), bucket.messages.get(i).get("body")));
            }
            try {
                SendMessageBatchResult result = sqs.sendMessageBatch(queueUrl, entries);
                // Only a reply with no failed entry counts as done; a single failed entry, e.g. 1
                // of 10, sends the whole bucket back, not only that entry.
                if (result.getFailed().isEmpty()) {
                    master.tell(bucket, getSelf());
                    // The return skips the retry request below, which both the failed-entry path
                    // and a thrown call reach.
                    return;
                }
                logger.warn("onReceive() : not sent entries : " + result.getFailed());
            } catch (Exception e) {
                logger.warn("onReceive() : could not send bucket " + bucket.bucketId, e);
            }
            // The retry wraps the bucket itself, so its bucketId stays the same.
            master.tell(new PutIntoQueueMaster.TryAgainMessageBucket(bucket), getSelf());
        } else {
            unhandled(message);
        }
    }

    /**
     * Up to 10 messages that are put with one call. Each entry has a "body", and a
     * "receiptHandle" when it came from an AWS message.
     */
    public static class MessageBucket {
        /**
         * Kept by the copy constructor, so a bucket and its copies share one id; the constructor
         * that takes a list draws a random UUID.
         */
        public final String bucketId;
        public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
        public final String queueName;

        public MessageBucket(List<Map<String, String>> messages, String queueName) {
            this(UUID.randomUUID().toString(), messages, queueName);
        }

        /**
         * Copies the messages into new maps but keeps the id and queue name.
         */
        public MessageBucket(MessageBucket messageBucket) {
            this(messageBucket.bucketId, messageBucket.messages, messageBucket.queueName);
        }

        private MessageBucket(String bucketId, List<Map<String, String>> messages, String queueName) {
            this.bucketId = bucketId;
            this.queueName = queueName;
            // Each map is copied, so later changes to the caller's maps do not reach the bucket.
            for (Map<String, String> eachMessage : messages) {
                this.messages.add(new HashMap<String, String>(eachMessage));
            }
        }

        @Override
        public String toString() {
            return "MessageBucket{" +
                    "bucketId=" + bucketId +
                    ", queueName=" + queueName +
                    ", messages=" + messages +
                    '}';
        }
    }
}
