package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * Example of SqsManager's use on queue dna-ids of region US_EAST_1, with 2 workers each:
 * "store ID..." puts the first id alone and the rest as one list, "transfer" moves every id into
 * dna-ids-tmp and "back" moves them back, printing each id list and final report. A transfer ends
 * once its three final reports came, about 10 minutes after it started.
 */
public class SqsManagerExample {
    private static final String QUEUE_NAME = "dna-ids";
    private static final String TEMP_QUEUE_NAME = "dna-ids-tmp";
    private static final String REGION_NAME = "US_EAST_1";

    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create("example");
        try {
            // For "store a b c", "a" is put alone and then ["b", "c"] as one list.
            if (args.length > 1 && args[0].equals("store")) {
                SqsManager.initializeOnlyForStoringIds(system, QUEUE_NAME, REGION_NAME, 2);
                SqsManager.putDnaAccountIdIntoQueue(args[1]);
                // singletonList wraps the id list, so the call gets a list holding one list.
                SqsManager.putDnaAccountIdIntoQueue(Collections.singletonList(Arrays.asList(args).subList(2, args.length)));
                // give the workers time to put the ids
                Thread.sleep(5000);
            } else if (args.length == 1 && (args[0].equals("transfer") || args[0].equals("back"))) {
                SqsManager.initializeWithTempQueue(system, QUEUE_NAME, TEMP_QUEUE_NAME, REGION_NAME, 2, 2, 2);
                // Three final reports end a transfer.
                CountDownLatch finalReports = new CountDownLatch(3);
                ActorRef finalReceiver = system.actorOf(Printer.props(finalReports));
                if (args[0].equals("transfer")) {
                    SqsManager.transferDnaIdsFromQueueToTempQueue(finalReceiver,
                            system.actorOf(Printer.props(new CountDownLatch(0))));
                } else {
                    SqsManager.transferDnaIdsFromTempQueueBack(finalReceiver);
                }
                // Blocks until all three final reports have counted the latch down.
                finalReports.await();
            } else {
                System.err.println("usage: store ID... | transfer | back");
            }
        } finally {
            system.shutdown();
        }
    }

    /**
     * Prints each message it gets and counts the latch down.
     */
    public static class Printer extends UntypedActor {
        private final CountDownLatch received;

        private Printer(CountDownLatch received) {
            this.received = received;
        }

        public static Props props(final CountDownLatch received) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new Printer(received);
                }
            });
        }

        @Override
        public void onReceive(Object message) throws Exception {
            System.out.println(message);
            // Every message counts down, so the latch must be sized to the number of messages that
            // end the wait.
            received.countDown();
        }
    }
}
