/*
 * Deletes messages, given by receipt handle, from one named SQS queue through a pool of worker
 * actors. props checks the arguments, the constructor resolves the region, and preStart looks up
 * the queue URL once and builds a round-robin router of DeleteFromQueueActor children that answer
 * to this actor. onReceive splits each DeleteTheseMessages into batches for the router, adds up
 * each DeleteResult, and rearms a receive timeout after either. Only when neither arrives for 5
 * minutes does it send a DeleteFromQueueReport to the result receiver. startTime and the two
 * counters are the state these steps share.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;
import akka.routing.RoundRobinRouter;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

/**
 * Coordinates deleting messages, by their receipt handles, from one existing SQS queue. It splits
 * them into batches of at most 10 for a round-robin router of workers, tallies their answers and
 * sends one final report after 5 minutes pass with no further answer.
 */
public class DeleteFromQueueMaster extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(DeleteFromQueueMaster.class);
    /**
     * Minutes of silence, counted from the latest DeleteTheseMessages or DeleteResult, that end a
     * run and trigger the report.
     */
    private static final int HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN = 5;
    private final String queueName;
    private final Region region;
    private final int numberOfChilds;
    private final ActorRef whoAreInterestedInResult;
    private ActorRef router;
    //report fields
    private long startTime = -1;
    /**
     * Running sums over every DeleteResult; they are never reset, so a report sent after a later
     * request includes the counts of earlier ones.
     */
    private long deletedAmount = 0;
    private long failedAmount = 0;

    private DeleteFromQueueMaster(String nameQueue, String nameRegion, int howManyWorkers, ActorRef whoAreWaitingResult) {
        queueName = nameQueue;
        // Regions.valueOf needs an enum constant name such as US_EAST_1 and throws
        // IllegalArgumentException otherwise; this runs at actor creation, not in props, so a bad
        // name passes props and fails creation.
        region = Region.getRegion(Regions.valueOf(nameRegion));
        numberOfChilds = howManyWorkers;
        whoAreInterestedInResult = whoAreWaitingResult;
    }

    /**
     * Rejects a null or empty queue or region name, a worker count below 1, and a null result
     * receiver with an IllegalArgumentException.
     */
    public static Props props(final String nameQueue, final String nameRegion, final int howManyWorkers,
                              final ActorRef whoAreWaitingResult) {
        // The factory closes over the arguments, so each creation, a restart included, builds a
        // new master with zeroed counters.
        if (nameQueue != null && !nameQueue.isEmpty() && howManyWorkers > 0 &&
                nameRegion != null && !nameRegion.isEmpty() && whoAreWaitingResult != null) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new DeleteFromQueueMaster(nameQueue, nameRegion, howManyWorkers, whoAreWaitingResult);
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
        AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);
        // getQueueUrl fails when the queue does not exist, so the master starts only on an
        // existing queue; the URL is looked up once and handed to every worker.
        String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
        logger.debug("preStart() : Found queue with url : " + queueUrl);
        // This client serves only the lookup; each worker opens its own in its preStart.
        sqs.shutdown();
        // Workers get getSelf() as their master, so their DeleteResult answers come back here;
        // props has made sure numberOfChilds is at least 1.
        router = getContext().actorOf(DeleteFromQueueActor.props(queueUrl, region, getSelf()).
                withRouter(new RoundRobinRouter(numberOfChilds)));
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof DeleteTheseMessages) {
            logger.info("onReceive() : receive DeleteTheseMessages : start send batches to workers");
            // Only the first request sets the start, so the reported time runs from it to the
            // final timeout, the 5 quiet minutes included.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            List<Map<String, String>> messages = ((DeleteTheseMessages) message).messages;
            // DeleteMessageBatch takes at most 10 entries a call
            for (int from = 0; from < messages.size(); from += 10) {
                // For 23 messages, from takes 0, 10 and 20, giving sublists [0,10), [10,20) and
                // [20,23); subList is a view, but DeleteTheseMessages copies it, so each batch
                // holds its own maps. An empty list sends nothing.
                router.tell(new DeleteTheseMessages(messages.subList(from, Math.min(from + 10, messages.size()))),
                        getSelf());
            }
            // Rearmed on every request and every answer, so the 5 minutes count from the latest of
            // either.
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (message instanceof DeleteFromQueueActor.DeleteResult) {
            DeleteFromQueueActor.DeleteResult result = (DeleteFromQueueActor.DeleteResult) message;
            logger.info("onReceive() : receive DeleteResult : deleted : " + result.deletedAmount +
                    " : failed : " + result.failedAmount);
            deletedAmount += result.deletedAmount;
            failedAmount += result.failedAmount;
            getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_NEXT_MESSAGE_BEFORE_FINISH_IN_MIN, TimeUnit.MINUTES));
        } else if (message == ReceiveTimeout.getInstance()) {
            logger.info("onReceive() : no answer any more : send report");
            // The report is sent only on this timeout, not when the answers add up to the number
            // of messages sent.
            whoAreInterestedInResult.tell(new DeleteFromQueueReport(startTime, System.currentTimeMillis(),
                    deletedAmount, failedAmount), getSelf());
            // Turning the timeout off keeps the report from repeating every 5 minutes; a later
            // request turns it on again.
            getContext().setReceiveTimeout(Duration.Undefined());
        } else {
            unhandled(message);
        }
    }

    public static class DeleteTheseMessages {
        /**
         * Filled by the constructor with copies, so later changes to the caller's maps do not
         * reach the workers.
         */
        public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();

        /**
         * Copies the list and its entries; each entry carries the "receiptHandle" of a message.
         */
        public DeleteTheseMessages(List<Map<String, String>> messages) {
            for (Map<String, String> eachMessage : messages) {
                this.messages.add(new HashMap<String, String>(eachMessage));
            }
        }
    }

    public static class DeleteFromQueueReport {
        public final long startTime;
        public final long finishTime;
        public final long deletedAmount;
        public final long failedAmount;

        public DeleteFromQueueReport(long startTime, long finishTime, long deletedAmount, long failedAmount) {
            this.startTime = startTime;
            this.finishTime = finishTime;
            this.deletedAmount = deletedAmount;
            this.failedAmount = failedAmount;
        }

        @Override
        public String toString() {
            // Both times come from System.currentTimeMillis, so time is in milliseconds.
            return "DeleteFromQueueReport{" +
                    "time =" + (finishTime - startTime) +
                    ", deletedAmount=" + deletedAmount +
                    ", failedAmount=" + failedAmount +
                    '}';
        }
    }
}
