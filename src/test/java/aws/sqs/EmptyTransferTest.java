package aws.sqs;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSystem;
import akka.testkit.JavaTestKit;

import java.util.Map;

import org.junit.Test;

/**
 * Moving an empty source queue: no result ever reaches its put and delete masters, and still the
 * final receiver gets all three reports.
 */
public class EmptyTransferTest {

    @Test
    public void reportsTheTransferOfAnEmptyQueue() {
        // The source queue has to exist before initialization, since the masters look up its url
        // when they start.
        SqsTestSupport.client().createQueue("empty-ids");
        ActorSystem system = ActorSystem.create("empty-transfer");
        try {
            SqsManager.initializeWithTempQueue(system, "empty-ids", "empty-ids-tmp", SqsTestSupport.REGION, 1, 1, 1);
            JavaTestKit finalReceiver = new JavaTestKit(system);
            // The second ref takes the intermediate reports; the test never reads them.
            SqsManager.transferDnaIdsFromQueueToTempQueue(finalReceiver.getRef(), new JavaTestKit(system).getRef());
            Map<Class<?>, Object> reports = TransferTest.finalReports(finalReceiver);
            // With nothing fetched, nothing was sent on to the temp queue.
            assertEquals(0, ((PutIntoQueueMaster.PutIntoQueueReport)
                    reports.get(PutIntoQueueMaster.PutIntoQueueReport.class)).successfulSendedAmount);
        } finally {
            system.shutdown();
        }
    }
}
