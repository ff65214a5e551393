/*
 * Takes batches of strings or of SQS messages, cuts them into buckets of at most ten entries and
 * hands each bucket to a round-robin pool of worker actors that write into one SQS queue. Each
 * bucket id stays on record from the moment it is sent until the same bucket comes back as a
 * success. Buckets that come back for retry, or that turn up as dead letters for this queue, are
 * kept apart. Each such event rearms a five-minute receive timeout, and when it fires a final
 * report goes to the interested actor and all counters are cleared. The queue is found or created
 * in preStart before the pool starts, and the pool is kept across restarts of this master.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;
import akka.japi.Function;
import akka.routing.RoundRobinRouter;

import aws.sqs.PutIntoQueueActor.MessageBucket;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.concurrent.duration.Duration;

/**
 * The only mutable state is in the fields below, and it is touched only from onReceive and its
 * helpers.
 */
public class PutIntoQueueMaster extends UntypedActor {
    public static final String ACTOR_NAME = "put-into-queue-master";
    private static final String PUT_ROUTER_NAME = "put-messages-router";
    private static final Logger logger = LoggerFactory.getLogger(PutIntoQueueMaster.class);
    //base fields
    private final String queueName;
    private final Region region;
    /**
     * Size of the round-robin worker pool; props guarantees it is above zero.
     */
    private final int numberOfChilds;
    private ActorRef router;
    /**
     * Not null when the actor is built, because props rejects null. clearInnerState sets it to
     * null, so once the first final report is sent, later successes send no temporary report and
     * later timeouts send no report.
     */
    private ActorRef whoAreInterestedInResult;
    //inner Set of bucket keys
    private Set<String> sendedBucketIds = new HashSet<String>();
    //report fields
    private long startTime = -1;
    /**
     * Counts messages, not buckets: a confirmed bucket of 7 adds 7.
     */
    private long successfulSendedAmount = 0;
    /**
     * Maps each sent bucket id to its message count at send time, so the report can total the
     * messages of buckets that were never confirmed.
     */
    private Map<String, Integer> sendedMessageMap = new HashMap<String, Integer>();
    /**
     * Keyed by bucket id, so a bucket that is reported several times is held once. A later success
     * for that bucket removes it.
     */
    private Map<String, MessageBucket> tryAgainMessageBucketMap = new HashMap<String, MessageBucket>();
    //service fields
    private static final int HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN = 5;

    /**
     * Shared by every master's router. Any Exception thrown by a worker restarts only that worker.
     * More than 15 restarts of one worker within a minute stops that worker. Anything that is not
     * an Exception, such as an Error, escalates to this master.
     */
    private static SupervisorStrategy supervisorStrategyForRouter =
            new OneForOneStrategy(
                    15, Duration.create(1, TimeUnit.MINUTES),
                    new Function<Throwable, SupervisorStrategy.Directive>() {
                        @Override
                        public SupervisorStrategy.Directive apply(Throwable t) {
                            if (t instanceof Exception) {
                                return SupervisorStrategy.restart();
                            }
                            return SupervisorStrategy.escalate();
                        }
                    });

    /**
     * nameRegion must be a Regions constant name, or valueOf throws IllegalArgumentException when
     * the actor instance is built.
     */
    private PutIntoQueueMaster(String nameQueue, String nameRegion, int howManyWorkers, ActorRef whoAreWaitingResult) {
        queueName = nameQueue;
        region = Region.getRegion(Regions.valueOf(nameRegion));
        numberOfChilds = howManyWorkers;
        whoAreInterestedInResult = whoAreWaitingResult;
    }

    /**
     * Checks the arguments at the caller, so a bad name, a null receiver or a worker count of zero
     * or less throws before any actor exists.
     */
    public static Props props(final String nameQueue, final String nameRegion, final int howManyWorkers,
                              final ActorRef whoAreWaitingResult) {
        if (nameQueue != null && !nameQueue.isEmpty() && howManyWorkers > 0 &&
                nameRegion != null && !nameRegion.isEmpty() && whoAreWaitingResult != null) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new PutIntoQueueMaster(nameQueue, nameRegion, howManyWorkers, whoAreWaitingResult);
                }
            });
        } else {
            throw new IllegalArgumentException("Could not initialize master with " +
                    "nameQueue : " + nameQueue + " inside region : " + nameRegion + " " +
                    "and howManyWorkers : " + howManyWorkers);
        }
    }

    @Override
    public void preStart() {
        //check AWS queue name
        logger.debug("preStart() : Initialize Amazon SQS");
        // Credentials come from a properties file on the classpath. This client only finds or
        // creates the queue.
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);
        // Stays null when no listed URL matches, which sends control into the create branch below.
        String queueUrl = null;
        //first find amount all queue at AWS for current region with appropriate name
        for (String eachUrl : sqs.listQueues().getQueueUrls()) {
            // This matches the URL's whole last segment, so a queue whose name merely ends with
            // queueName (for example "xorders" when looking for "orders") is not accepted.
            if (eachUrl.endsWith("/" + queueName)) {
                queueUrl = eachUrl;
                        logger.debug("preStart() : Found queue with url : " + queueUrl);
                break;
            }
        }
        // create new queue if need it
        if (queueUrl == null) {
            //add attributes
            Map<String, String> attributes = new HashMap<String, String>();
            // Message visibility timeout
            attributes.put("VisibilityTimeout", "1800");
            // The attribute value is in seconds, so 1800 gives a 30-minute visibility timeout. It
            // is applied only when the queue is created here, not to a queue that already exists.
            CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName);
            createQueueRequest = createQueueRequest.withAttributes(attributes);
            queueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
            logger.debug("preStart() : Сreate new queue with url : " + queueUrl);
        }
        // The workers keep clients of their own: this one is only needed to find the queue.
        sqs.shutdown();
        logger.debug("preStart() : initialize router with workers : subscribe to dead letters");
        // Every worker gets the resolved URL, the region and this master as the actor to report
        // back to. The fixed child name lets postRestart find the router again.
        router = getContext().
                actorOf(PutIntoQueueActor.props(queueUrl, region, getSelf()).
                                withRouter(new RoundRobinRouter(numberOfChilds).
                                                                withSupervisorStrategy(supervisorStrategyForRouter)),
                        PUT_ROUTER_NAME);
        // The event stream delivers dead letters from the whole actor system, not just this
        // master's, so onReceive filters them by queue name.
        getContext().system().eventStream().subscribe(getSelf(), DeadLetter.class);
    }

    /**
     * With this empty body postStop is not called either. The actor's ref stays the same, so the
     * dead-letter subscription holds across the restart.
     */
    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        /**
         * Default implementation stops all children.
         * Children are kept so that postRestart can fetch the router from the ActorContext.
         */
    }

    /**
     * Overriding this without calling the default also skips preStart, so the queue is not looked
     * up again and no second router is created.
     */
    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart() : fetch router with workers from context");
        router = getContext().getChild(PUT_ROUTER_NAME);
        // The new instance starts with empty tracking state, so counts from before the restart are
        // lost. The timeout set on the old instance is cleared until the next batch or result
        // arrives.
        getContext().setReceiveTimeout(Duration.Undefined());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof PutTheseMessages) {
            logger.info("onReceive() : receive PutTheseMessages : start send buckets to workers");
            // Set only on the first batch after a report, because clearInnerState puts it back to
            // -1. The report time therefore runs from the first batch to the timeout, including
            // the last idle window.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            PutTheseMessages putTheseMessages = (PutTheseMessages) message;
            List<Map<String, String>> butchMessages;
            // Each inner list is cut on its own, so a bucket never mixes two lists. For lists of
            // 23 and 4 this gives buckets of 10, 10, 3 and 4.
            for (List<String> eachList : putTheseMessages.iterableMessageLists) {
                butchMessages = new ArrayList<Map<String, String>>();
                for (String eachString : eachList) {
                    Map<String, String> tmpMap = new HashMap<String, String>();
                    tmpMap.put("body", eachString);
                    butchMessages.add(tmpMap);
                    if (butchMessages.size() == 10) {
                        MessageBucket messageBucket = new MessageBucket(butchMessages, queueName);
                        router.tell(messageBucket, getSelf());
                        // The id and size stay recorded until the same bucket comes back as a
                        // success.
                        sendedBucketIds.add(messageBucket.bucketId);
                        sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
                        butchMessages.clear();
                    }
                }
                // Sends the remainder of the list, fewer than ten entries.
                if (!butchMessages.isEmpty()) {
                    MessageBucket messageBucket = new MessageBucket(butchMessages, queueName);
                    router.tell(messageBucket, getSelf());
                    sendedBucketIds.add(messageBucket.bucketId);
                    sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
                }
            }
            // The amount is every bucket still unconfirmed, including buckets from earlier
            // batches, not just this one.
            logger.info("onReceive() : finish sending messages to workers : amount : " + sendedBucketIds.size());
            // Armed here too, so that the report still comes when no bucket was sent or none
            // comes back.
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        }
        else if (message instanceof PutTheseAWSMessages) {
            logger.info("onReceive() : receive PutTheseAWSMessages : start send buckets to workers");
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            PutTheseAWSMessages putTheseAWSMessages = (PutTheseAWSMessages) message;
            // Unlike PutTheseMessages, the whole list is cut as one run: 25 messages give buckets
            // of 10, 10 and 5.
            List<Map<String, String>> butchMessages = new ArrayList<Map<String, String>>();
            for (Message eachAwsMessage : putTheseAWSMessages.awsMessageList) {
                Map<String, String> tmpMap = new HashMap<String, String>();
                tmpMap.put("body", eachAwsMessage.getBody());
                // The receipt handle travels with the body, so the success that comes back can be
                // used to delete the message from its source queue.
                tmpMap.put("receiptHandle", eachAwsMessage.getReceiptHandle());
                butchMessages.add(tmpMap);
                if (butchMessages.size() == 10) {
                    MessageBucket messageBucket = new MessageBucket(butchMessages, queueName);
                    router.tell(messageBucket, getSelf());
                    sendedBucketIds.add(messageBucket.bucketId);
                    sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
                    butchMessages.clear();
                }
            }
            if (!butchMessages.isEmpty()) {
                MessageBucket messageBucket = new MessageBucket(butchMessages, queueName);
                router.tell(messageBucket, getSelf());
                sendedBucketIds.add(messageBucket.bucketId);
                sendedMessageMap.put(messageBucket.bucketId, messageBucket.messages.size());
            }
            logger.info("onReceive() : finish sending AWS messages to workers : amount : " + sendedBucketIds.size());
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        }
        else if (message instanceof TryAgainMessageBucket) {
            logger.info("onReceive() : receive try again message bucket");
            TryAgainMessageBucket tryAgainMessageBucket = (TryAgainMessageBucket) message;
            // The id stays in sendedBucketIds, so a retry bucket is still counted as dead in the
            // report unless a success for it arrives first.
            tryAgainMessageBucketMap.put(tryAgainMessageBucket.messageBucket.bucketId, tryAgainMessageBucket.messageBucket);
            // Each batch to put, retry, dead letter or success restarts the 5-minute idle window.
            // The final report is sent only after that long with no such message.
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        }
        else if (message instanceof DeadLetter) {
            DeadLetter deadLetter = (DeadLetter) message;
            Object originalMessage = deadLetter.message();
            // Several masters can be subscribed at once, and each checks the bucket's queue name.
            // Dead letters of any other type are dropped without a call to unhandled.
            if (originalMessage instanceof MessageBucket) {
                MessageBucket putMessage = (MessageBucket) originalMessage;
                if (putMessage.queueName.equals(queueName)) {
                    logger.info("onReceive() : receive DeadLetter message bucket");
                    tryAgainMessageBucketMap.put(putMessage.bucketId, putMessage);
                    getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
                }
            }
        }
        else if (message instanceof MessageBucket) {
            logger.info("onReceive() : receive successful sended message bucket");
            MessageBucket successfulSendedBucket = (MessageBucket) message;
            // A success for an id that is no longer recorded, such as one arriving after a report,
            // still raises successfulSendedAmount.
            sendedBucketIds.remove(successfulSendedBucket.bucketId);
            successfulSendedAmount += successfulSendedBucket.messages.size();
            sendedMessageMap.remove(successfulSendedBucket.bucketId);
            tryAgainMessageBucketMap.remove(successfulSendedBucket.bucketId);
            if (whoAreInterestedInResult != null) {
                PutIntoQueueTempReport tempReport = new PutIntoQueueTempReport(successfulSendedBucket);
                whoAreInterestedInResult.tell(tempReport, getSelf());
            }
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        }
        else if (message == ReceiveTimeout.getInstance()) {
            sendReportAndStopTimeout();
        }
        else {
            unhandled(message);
        }
    }

    /**
     * Dead messages are the sizes of the buckets still unconfirmed. For example, if buckets of 10,
     * 10 and 3 are sent and a 10 and the 3 come back, the report shows 10 dead and 13 successful.
     */
    private void sendReportAndStopTimeout() {
        logger.info("sendReportAndStopTimeout()");
        int amountOfDeadMessage = 0;
        for (String eachKey : sendedBucketIds) {
            Integer amount = sendedMessageMap.get(eachKey);
            if (amount != null) {
                amountOfDeadMessage += amount;
            }
        }
        if (whoAreInterestedInResult != null) {
            // The retry map is passed in and rebuilt inside the report, because clearInnerState
            // empties this map right after.
            PutIntoQueueReport putIntoQueueReport = new PutIntoQueueReport(startTime, System.currentTimeMillis(),
                    amountOfDeadMessage, successfulSendedAmount, tryAgainMessageBucketMap);
            whoAreInterestedInResult.tell(putIntoQueueReport, getSelf());
        }
        clearInnerState();
        // Without this the idle timeout would keep firing and send empty reports.
        getContext().setReceiveTimeout(Duration.Undefined());
    }

    /**
     * Everything goes back to its starting value so that the next batch begins a new report. The
     * receiver is cleared as well, and nothing here sets it again.
     */
    private void clearInnerState() {
        logger.info("clearInnerState()");
        sendedBucketIds.clear();
        startTime = -1;
        successfulSendedAmount = 0;
        whoAreInterestedInResult = null;
        sendedMessageMap.clear();
        tryAgainMessageBucketMap.clear();
    }

    /**
     * Wraps a new MessageBucket built from the given one, rather than the caller's bucket.
     */
    public static class TryAgainMessageBucket {
        public final MessageBucket messageBucket;

        public TryAgainMessageBucket(MessageBucket messageBucket) {
            this.messageBucket = new MessageBucket(messageBucket);
        }
    }

    /**
     * Each inner list is copied into a new ArrayList, so later changes to the caller's lists do
     * not reach the batch. The Strings themselves are shared.
     */
    public static class PutTheseMessages {
        public final List<List<String>> iterableMessageLists = new ArrayList<List<String>>();

        public PutTheseMessages(Iterable<List<String>> iterableMessageLists) {
            List<String> tmpList;
            for (List<String> eachList : iterableMessageLists) {
                tmpList = new ArrayList<String>();
                tmpList.addAll(eachList);
                this.iterableMessageLists.add(tmpList);
            }
        }
    }

    /**
     * The list is copied, but the Message objects in it are the caller's.
     */
    public static class PutTheseAWSMessages {
        public final List<Message> awsMessageList = new ArrayList<Message>();

        public PutTheseAWSMessages(List<Message> awsMessageList) {
            this.awsMessageList.addAll(awsMessageList);
        }
    }

    /**
     * Sent once for each idle period, with times in milliseconds from System.currentTimeMillis.
     */
    public static class PutIntoQueueReport {
        public final long startTime;
        public final long finishTime;
        public final int amountOfDeadMessages;
        public final long successfulSendedAmount;
        public final Map<String, MessageBucket> tryAgainMessageBucket;

        public PutIntoQueueReport(long startTime, long finishTime, int amountOfDeadMessages,
                                  long successfulSendedAmount, Map<String, MessageBucket> tryAgainMessageBucket) {
            this.startTime = startTime;
            this.finishTime = finishTime;
            this.amountOfDeadMessages = amountOfDeadMessages;
            this.successfulSendedAmount = successfulSendedAmount;
            // Entries whose bucket is null are dropped, and each kept bucket is rebuilt through
            // the MessageBucket constructor.
            this.tryAgainMessageBucket = new HashMap<String, MessageBucket>();
            MessageBucket originalBucket;
            for (String eachKey : tryAgainMessageBucket.keySet()) {
                originalBucket = tryAgainMessageBucket.get(eachKey);
                if (originalBucket != null) {
                    this.tryAgainMessageBucket.put(eachKey, new MessageBucket(originalBucket));
                }
            }
        }

        @Override
        public String toString() {
            // Lists the retry buckets with a comma after each, the last one included.
            StringBuilder stringBuilder = new StringBuilder("[");
            for (MessageBucket eachValue : tryAgainMessageBucket.values()) {
                stringBuilder.append(eachValue.toString());
                stringBuilder.append(",");
            }
            stringBuilder.append("]");
            return "PutIntoQueueReport{" +
                    "time =" + (finishTime - startTime) +
                    ", deadMessages.size()=" + amountOfDeadMessages +
                    ", successfulSendedAmount=" + successfulSendedAmount +
                    ", notSendetMessages=" + stringBuilder.toString() +
                    '}';
        }
    }

    /**
     * Sent for each confirmed bucket. A broker reading it uses its messages to delete from the
     * source queue.
     */
    public static class PutIntoQueueTempReport {
        public final MessageBucket wasSuccessfulSended;

        public PutIntoQueueTempReport(MessageBucket wasSuccessfulSended) {
            this.wasSuccessfulSended = new MessageBucket(wasSuccessfulSended);
        }
    }
}
