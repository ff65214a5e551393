/*
 * Drains one named SQS queue with a pool of worker actors and passes what they receive to a result
 * receiver. preStart looks up the queue URL and builds a round-robin router of FetchFromQueueActor
 * children that report here. A StartFetchingMessage is broadcast to every worker. Each non-empty
 * batch is forwarded as it comes and its worker is asked again directly, while an empty batch
 * retires that worker. fetchingWorkers counts the workers still active, and the
 * FetchFromQueueReport goes out when it reaches zero.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;
import akka.routing.Broadcast;
import akka.routing.RoundRobinRouter;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates fetching every message of one existing SQS queue. On StartFetchingMessage it sets
 * each worker of its round-robin router fetching, sends every non-empty batch on as a temp report
 * and sets that worker fetching again. A worker that got nothing is done; when all are done, one
 * final report is sent.
 */
public class FetchFromQueueMaster extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(FetchFromQueueMaster.class);
    private final String queueName;
    private final Region region;
    private final int numberOfChilds;
    private final ActorRef whoAreInterestedInResult;
    private ActorRef router;
    //report fields
    private long startTime = -1;
    private long fetchedAmount = 0;
    /**
     * Workers whose last answer was not empty; set to numberOfChilds on each start and lowered by
     * one for each empty answer.
     */
    private int fetchingWorkers = 0;

    private FetchFromQueueMaster(String nameQueue, String nameRegion, int howManyWorkers, ActorRef whoAreWaitingResult) {
        queueName = nameQueue;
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
        if (nameQueue != null && !nameQueue.isEmpty() && howManyWorkers > 0 &&
                nameRegion != null && !nameRegion.isEmpty() && whoAreWaitingResult != null) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new FetchFromQueueMaster(nameQueue, nameRegion, howManyWorkers, whoAreWaitingResult);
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
        // getQueueUrl fails when the queue does not exist, so the queue must exist before this
        // master starts.
        String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
        logger.debug("preStart() : Found queue with url : " + queueUrl);
        sqs.shutdown();
        router = getContext().actorOf(FetchFromQueueActor.props(queueUrl, region, getSelf()).
                withRouter(new RoundRobinRouter(numberOfChilds)));
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof StartFetchingMessage) {
            logger.info("onReceive() : receive StartFetchingMessage : set every worker fetching");
            // startTime and fetchingWorkers are reset before the broadcast, so the answers of this
            // run count from this start.
            startTime = System.currentTimeMillis();
            fetchingWorkers = numberOfChilds;
            // Broadcast makes the router hand the message to every routee rather than the next one
            // in turn, so each of the numberOfChilds workers starts once.
            router.tell(new Broadcast(new StartFetchingMessage()), getSelf());
        } else if (message instanceof FetchFromQueueTempReport) {
            FetchFromQueueTempReport tempReport = (FetchFromQueueTempReport) message;
            if (tempReport.messages.isEmpty()) {
                // With 2 workers, if A returns 10, then 3, then nothing, and B returns nothing at
                // once, the count goes 2 to 1 to 0 and the report says fetchedAmount 13.
                fetchingWorkers--;
                logger.info("onReceive() : worker got nothing : still fetching : " + fetchingWorkers);
                if (fetchingWorkers == 0) {
                    // Only the answer that brings the count to zero sends the report.
                    whoAreInterestedInResult.tell(new FetchFromQueueReport(startTime,
                            System.currentTimeMillis(), fetchedAmount), getSelf());
                }
            } else {
                logger.info("onReceive() : worker fetched messages : amount : " + tempReport.messages.size());
                fetchedAmount += tempReport.messages.size();
                // The same temp report is passed on, so the receiver gets each batch as it
                // arrives, before the final report.
                whoAreInterestedInResult.tell(tempReport, getSelf());
                // Replying to getSender() sends the next request straight to the worker that
                // answered, bypassing the router, so each worker keeps fetching until it gets
                // nothing.
                getSender().tell(new StartFetchingMessage(), getSelf());
            }
        } else {
            unhandled(message);
        }
    }

    public static class StartFetchingMessage {
    }

    public static class FetchFromQueueTempReport {
        public final List<Message> messages;

        public FetchFromQueueTempReport(List<Message> messages) {
            // Copies the list, so later changes to the sender's list are not seen; the Message
            // objects themselves are shared.
            this.messages = new ArrayList<Message>(messages);
        }
    }

    public static class FetchFromQueueReport {
        public final long startTime;
        public final long finishTime;
        public final long fetchedAmount;

        public FetchFromQueueReport(long startTime, long finishTime, long fetchedAmount) {
            this.startTime = startTime;
            this.finishTime = finishTime;
            this.fetchedAmount = fetchedAmount;
        }

        @Override
        public String toString() {
            // Both times come from System.currentTimeMillis, so time is in milliseconds.
            return "FetchFromQueueReport{" +
                    "time =" + (finishTime - startTime) +
                    ", fetchedAmount=" + fetchedAmount +
                    '}';
        }
    }
}
