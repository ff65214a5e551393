package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.services.sqs.model.Message;

import exceptions.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for interactions with AWS SQS queues through actors: fetching, putting and
 * deleting messages.
 */
public class SqsManager {
    private final static Logger logger = LoggerFactory.getLogger(SqsManager.class);
    private static ActorSystem system;
    private static String sourceQueuName;
    private static String tempQueueName;
    private static String regionName;
    private static int howManyWorkersForFetch;
    private static int howManyWorkersForPut;
    private static int howManyWorkersForDelete;

    /**
     * Make sure whether the system was initialized
     *
     * @throws exceptions.ServiceException if broker was not initialized
     */
    private static void isInitialized() {
        // Only the actor system is checked. initializeOnlyForStoringIds sets nothing else.
        if (system == null) {
            throw new ServiceException("SqsManager has not been initialized correctly", null);
        }
    }

    /**
     * Make sure whether the system was fully initialized
     *
     * @throws exceptions.ServiceException if broker was not initialized
     */
    private static void isInitializedWithTempQueue() {
        // The worker counts are compared only against zero, so a negative count gets past this
        // check. PutIntoQueueMaster.props then rejects it, because it requires a count of at least
        // 1.
        if (system == null ||
                sourceQueuName == null || sourceQueuName.isEmpty() ||
                tempQueueName == null || tempQueueName.isEmpty() ||
                howManyWorkersForDelete == 0 ||
                howManyWorkersForFetch == 0 ||
                howManyWorkersForPut == 0) {
            throw new ServiceException("SqsManager has not been initialized correctly", null);
        }
    }

    /**
     * Get created actor system to interact with broker
     *
     * @return actor system
     */
    public static ActorSystem getActorSystem() {
        isInitialized();
        return system;
    }

    /**
     * This method initialize SQS manager with actor system and amount workers
     *
     * @param actorSystem                   ActorSystem
     * @param queueName                     name source queue at AWS (could be production queue)
     * @param queueTmpName                  name temp queue at AWS - need for saving and restoring id
     * @param nameRegion                    name of region for AWS queue
     * @param howManyWorkersForFetchParam   how many workers for fetching from queue
     * @param howManyWorkersForPutParam     how many workers for placing messages into queue
     * @param howManyWorkersForDeleteParam  how many workers for deleting messages
     */
    public static void initializeWithTempQueue(ActorSystem actorSystem, String queueName,
                                               String queueTmpName, String nameRegion,
                                               int howManyWorkersForFetchParam,
                                               int howManyWorkersForPutParam,
                                               int howManyWorkersForDeleteParam) {
        if (actorSystem == null) {
            throw new ServiceException("actorSystem is null", null);
        }
        // The first successful call wins. Later calls are ignored, including their queue names and
        // worker counts, and so is a call to the other initializer.
        if (system == null) {
            logger.info("SqsManager : initialize with actor system");
            system = actorSystem;
            sourceQueuName = queueName;
            tempQueueName = queueTmpName;
            regionName = nameRegion;
            howManyWorkersForFetch = howManyWorkersForFetchParam;
            howManyWorkersForPut = howManyWorkersForPutParam;
            howManyWorkersForDelete = howManyWorkersForDeleteParam;
        } else {
            logger.info("SqsManager : already initialized");
        }
    }

    /**
     * This method initialize SQS manager with actor system and amount workers
     *
     * @param actorSystem           ActorSystem
     * @param queueName             name source queue at AWS (could be production queue)
     * @param regionName            name of region for AWS queue
     * @param howManyWorkersForPut  how many workers for placing messages into queue
     */
    public static void initializeOnlyForStoringIds(ActorSystem actorSystem, String queueName,
                                                   String regionName, int howManyWorkersForPut) {
        if (actorSystem == null) {
            throw new ServiceException("actorSystem is null", null);
        }
        if (system == null) {
            logger.info("SqsManager : initialize with actor system");
            system = actorSystem;
            // Creates the long-lived put master under a fixed name at the top level. The
            // putDnaAccountIdIntoQueue methods find it by that path, and a second creation would
            // fail on the duplicate name.
            system.actorOf(PutIntoQueueMaster.props(queueName, regionName, howManyWorkersForPut,
                            system.actorOf(new Props(DefaultResultReceiver.class), "default-receiver")),
                    PutIntoQueueMaster.ACTOR_NAME);
        } else {
            logger.info("SqsManager : already initialized");
        }
    }

    /**
     * This method should be used when you want to transfer all elements of source queue into
     * temp queue (detail : from production queue into worker queue). During this operation size
     * of queue (and some time it's content as well) will change. So you need to wait for finish
     * of processes (whoAreInterestedInFinalResult will receive custom report on these time
     * countings). Where whoAreInterestedInTempResult will receive list of ids as Strings
     *
     * @param whoAreInterestedInFinalResult actorRef for final result
     * @param whoAreInterestedInTempResult  actorRef for temp result receiving (bucket with ids)
     */
    public static void transferDnaIdsFromQueueToTempQueue(ActorRef whoAreInterestedInFinalResult,
                                                          ActorRef whoAreInterestedInTempResult) {
        isInitializedWithTempQueue();
        // A random suffix gives each transfer its own broker name, so several transfers can run at
        // the same time.
        ActorRef mainBroker = system.actorOf(MainBroker.props(
                        whoAreInterestedInFinalResult, whoAreInterestedInTempResult, sourceQueuName, tempQueueName),
                MainBroker.ACTOR_NAME + UUID.randomUUID().toString());
        mainBroker.tell("Start", null);
    }

    /**
     * This method should be used when you need to transfer all elements of temp queue into source
     * queue at AWS. For happen it you can use general scenario: transferDnaIdsFromQueueToTempQueue
     * > working with queue > transferDnaIdsFromTempQueueBack.
     *
     * @param whoAreInterested actorRef for final result - result will contain detailed report by
     *                         which one it could possibly understand how long operation was
     *                         executed and how many messages wasn't been transmitted
     */
    public static void transferDnaIdsFromTempQueueBack(ActorRef whoAreInterested) {
        isInitializedWithTempQueue();
        // A null temp receiver means no body lists are forwarded during the transfer back.
        ActorRef mainBroker = system.actorOf(MainBroker.props(
                        whoAreInterested, null, tempQueueName, sourceQueuName),
                MainBroker.ACTOR_NAME + UUID.randomUUID().toString());
        mainBroker.tell("Start", null);
    }

    /**
     * Put single dna account id into queue
     *
     * @param id dna account id
     */
    public static void putDnaAccountIdIntoQueue(String id) {
        isInitialized();
        ActorRef putMessageIntoQueueActor =
                system.actorFor("/user/" + PutIntoQueueMaster.ACTOR_NAME);
        // Only initializeOnlyForStoringIds starts this master; without it the lookup is dead.
        if (putMessageIntoQueueActor.isTerminated()) {
            throw new ServiceException("SqsManager has not been initialized for storing ids", null);
        }
        List<List<String>> iterableMessageLists = new ArrayList<List<String>>();
        List<String> idList = new ArrayList<String>();
        idList.add(id);
        iterableMessageLists.add(idList);
        PutIntoQueueMaster.PutTheseMessages putTheseMessages =
                new PutIntoQueueMaster.PutTheseMessages(iterableMessageLists);
        //put message needed without sender
        putMessageIntoQueueActor.tell(putTheseMessages, null);
    }

    /**
     * Put dna account ids into queue
     *
     * @param ids lists of dna account ids
     */
    public static void putDnaAccountIdIntoQueue(Iterable<List<String>> ids) {
        isInitialized();
        ActorRef putMessageIntoQueueActor =
                system.actorFor("/user/" + PutIntoQueueMaster.ACTOR_NAME);
        if (putMessageIntoQueueActor.isTerminated()) {
            throw new ServiceException("SqsManager has not been initialized for storing ids", null);
        }
        PutIntoQueueMaster.PutTheseMessages putTheseMessages =
                new PutIntoQueueMaster.PutTheseMessages(ids);
        //put message needed without sender
        putMessageIntoQueueActor.tell(putTheseMessages, null);
    }

    /**
     * This Main Broker main aim is controlling the receiving messages, putting messages to another
     * queue and deleting these messages from first queue. All these operations could become various
     * variants. And sometime the main aim is just moving the content from one queue to another
     * (e.g. for transferring messages from temporary queue to worker table queue).
     */
    public static class MainBroker extends UntypedActor {
        private final static Logger logger = LoggerFactory.getLogger(MainBroker.class);
        public static final String ACTOR_NAME = "main-broker-actor";
        private ActorRef fetchActor;
        private ActorRef deleteActor;
        private ActorRef putActor;
        private ActorRef whoAreInterestedInFinalResult;
        private ActorRef whoAreInterestedInTempResult;
        private String mainBrokerQueueName;
        private String mainBrokerTmpQueueName;
        private int receivedFinalReports = 0;

        private MainBroker(ActorRef whoAreInterestedInFinalResult, ActorRef whoAreInterestedInTempResult,
                           String paramQueueName, String paramTempQueueName) {
            this.whoAreInterestedInFinalResult = whoAreInterestedInFinalResult;
            mainBrokerQueueName = paramQueueName;
            mainBrokerTmpQueueName = paramTempQueueName;
            this.whoAreInterestedInTempResult = whoAreInterestedInTempResult;
        }

        public static Props props(final ActorRef whoAreInterestedInFinalResult, final ActorRef whoAreInterestedInTmpResult,
                                  final String pQueueName, final String pTempQueueName) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new MainBroker(whoAreInterestedInFinalResult, whoAreInterestedInTmpResult, pQueueName, pTempQueueName);
                }
            });
        }

        @Override
        public void onReceive(Object o) throws Exception {
            if (o.equals("Start")) {
                // fetchActor is created in preStart, which runs before any message is processed,
                // so it is already set when "Start" arrives.
                fetchActor.tell(new FetchFromQueueMaster.StartFetchingMessage(), null);
            } else if (o instanceof FetchFromQueueMaster.FetchFromQueueTempReport) {
                logger.info("onReceive() : receive FetchFromQueueTempReport");
                FetchFromQueueMaster.FetchFromQueueTempReport tempReport = (FetchFromQueueMaster.FetchFromQueueTempReport) o;
                List<Message> messages = tempReport.messages;
                if (whoAreInterestedInTempResult != null) {
                    List<String> bodyList = new ArrayList<String>();
                    for (Message eachMessage : messages) {
                        bodyList.add(eachMessage.getBody());
                    }
                    whoAreInterestedInTempResult.tell(bodyList, getSelf());
                }
                // Every fetched batch is forwarded to the put master. Deletion from the source
                // queue waits for the put confirmation that arrives as a PutIntoQueueTempReport.
                PutIntoQueueMaster.PutTheseAWSMessages putTheseAWSMessages = new PutIntoQueueMaster.PutTheseAWSMessages(messages);
                //put message needed without sender
                putActor.tell(putTheseAWSMessages, null);
            } else if (o instanceof DeleteFromQueueMaster.DeleteFromQueueReport) {
                logger.info("onReceive() : receive DeleteFromQueueReport");
                //simply send final report
                whoAreInterestedInFinalResult.tell(o, getSelf());
                // Each child is stopped once it has sent its own final report, and the broker
                // stops itself after the third one.
                getContext().stop(deleteActor);
                if (++receivedFinalReports == 3) {
                    getContext().stop(getSelf());
                }
            } else if (o instanceof PutIntoQueueMaster.PutIntoQueueReport) {
                logger.info("onReceive() : receive PutIntoQueueReport");
                //simply send final report
                whoAreInterestedInFinalResult.tell(o, getSelf());
                getContext().stop(putActor);
                if (++receivedFinalReports == 3) {
                    getContext().stop(getSelf());
                }
            } else if (o instanceof PutIntoQueueMaster.PutIntoQueueTempReport) {
                logger.info("onReceive() : receive PutIntoQueueTempReport");
                //delete the successfully transferred messages from the source queue
                PutIntoQueueMaster.PutIntoQueueTempReport putIntoQueueTempReport = (PutIntoQueueMaster.PutIntoQueueTempReport) o;
                // These entries carry the receipt handles of the source messages. That is why the
                // delete master works on the source queue while the put master writes to the temp
                // queue.
                List<Map<String, String>> successfulySended = putIntoQueueTempReport.wasSuccessfulSended.messages;
                DeleteFromQueueMaster.DeleteTheseMessages deleteTheseMessages = new DeleteFromQueueMaster.DeleteTheseMessages(successfulySended);
                deleteActor.tell(deleteTheseMessages, null);
            } else if (o instanceof FetchFromQueueMaster.FetchFromQueueReport) {
                logger.info("onReceive() : receive FetchFromQueueReport");
                whoAreInterestedInFinalResult.tell(o, getSelf());
                getContext().stop(fetchActor);
                if (++receivedFinalReports == 3) {
                    getContext().stop(getSelf());
                }
                // With nothing fetched no result ever reaches the put and delete masters: these
                // empty batches start their idle windows, so that they still report.
                if (((FetchFromQueueMaster.FetchFromQueueReport) o).fetchedAmount == 0) {
                    putActor.tell(new PutIntoQueueMaster.PutTheseAWSMessages(new ArrayList<Message>()), null);
                    deleteActor.tell(new DeleteFromQueueMaster.DeleteTheseMessages(new ArrayList<Map<String, String>>()), null);
                }
            } else {
                unhandled(o);
            }
        }

        @Override
        public void preStart() {
            // All three masters read the static settings at creation time, so
            // initializeWithTempQueue must already have run.
            fetchActor = getContext().actorOf(FetchFromQueueMaster.props(
                    mainBrokerQueueName, regionName, howManyWorkersForFetch, getSelf()));
            // Delete works on the same queue that fetch reads from, while put writes to the other
            // queue.
            deleteActor = getContext().actorOf(DeleteFromQueueMaster.props(
                    mainBrokerQueueName, regionName, howManyWorkersForDelete, getSelf()));
            putActor = getContext().actorOf(PutIntoQueueMaster.props(
                    mainBrokerTmpQueueName, regionName, howManyWorkersForPut, getSelf()));
        }
    }

    /**
     * This class is actor for using by default. Please don't add special logic at this actor.
     * It is used when put-master needed to be using without any receiver.
     */
    public static class DefaultResultReceiver extends UntypedActor {
        private static final Logger dfLogger = LoggerFactory.getLogger(DefaultResultReceiver.class);

        @Override
        public void onReceive(Object o) throws Exception {
            if (o instanceof PutIntoQueueMaster.PutIntoQueueReport) {
                //nothing to do just log it
                dfLogger.info("Just put id into queue");
            } else {
                unhandled(o);
            }
        }
    }
}
