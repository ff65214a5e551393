/*
 * Runs an end-to-end transfer against live SQS queues: it seeds the source queue with 25 ids,
 * starts the managers with a temp queue, moves the ids into the temp queue and checks the three
 * master reports and both queue counts, then moves them back and checks the source contents.
 * finalReports gathers one report from each master on the final receiver. messagesIn counts a
 * queue's messages through its attributes. The actor system is shut down in the finally block
 * whether or not an assertion fails.
 */
package aws.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import akka.actor.ActorSystem;
import akka.testkit.JavaTestKit;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;

import exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Moving every id of the source queue into the temp queue and back. Each transfer's delete master
 * reports 5 minutes after its last result and its put master 5 minutes later, since the dead
 * letters of the stopped fetch and delete masters restart its idle window: this test is slow.
 */
public class TransferTest {
    private static final String SOURCE = "transfer-ids";
    private static final String TEMP = "transfer-ids-tmp";

    @Test
    public void movesEveryIdToTheTempQueueAndBack() throws Exception {
        AmazonSQS sqs = SqsTestSupport.client();
        String sourceUrl = sqs.createQueue(SOURCE).getQueueUrl();
        List<String> ids = SqsTestSupport.ids("dna", 25);
        for (String eachId : ids) {
            sqs.sendMessage(sourceUrl, eachId);
        }
        ActorSystem system = ActorSystem.create("transfer");
        try {
            SqsManager.initializeWithTempQueue(system, SOURCE, TEMP, SqsTestSupport.REGION, 2, 2, 2);
            JavaTestKit finalReceiver = new JavaTestKit(system);
            JavaTestKit tempReceiver = new JavaTestKit(system);

            SqsManager.transferDnaIdsFromQueueToTempQueue(finalReceiver.getRef(), tempReceiver.getRef());
            // Blocks until one report of each master class has arrived, so the checks below run
            // only after the whole transfer has finished.
            Map<Class<?>, Object> reports = finalReports(finalReceiver);
            assertEquals(25, ((FetchFromQueueMaster.FetchFromQueueReport)
                    reports.get(FetchFromQueueMaster.FetchFromQueueReport.class)).fetchedAmount);
            PutIntoQueueMaster.PutIntoQueueReport putReport = (PutIntoQueueMaster.PutIntoQueueReport)
                    reports.get(PutIntoQueueMaster.PutIntoQueueReport.class);
            assertEquals(25, putReport.successfulSendedAmount);
            assertEquals(0, putReport.amountOfDeadMessages);
            assertEquals(25, ((DeleteFromQueueMaster.DeleteFromQueueReport)
                    reports.get(DeleteFromQueueMaster.DeleteFromQueueReport.class)).deletedAmount);
            List<String> movedIds = new ArrayList<String>();
            // Each message on the temp receiver is a List of ids, so the batches are flattened
            // into one list before sorting.
            while (tempReceiver.msgAvailable()) {
                movedIds.addAll(tempReceiver.expectMsgClass(List.class));
            }
            Collections.sort(movedIds);
            // Equality with the sorted moved ids holds only if ids is itself in sorted order.
            assertEquals(ids, movedIds);
            // Counts include in-flight messages, so zero here means the source messages were
            // deleted, not merely hidden by a visibility timeout.
            assertEquals(0, messagesIn(sqs, SOURCE));
            assertEquals(25, messagesIn(sqs, TEMP));

            SqsManager.transferDnaIdsFromTempQueueBack(finalReceiver.getRef());
            // The reports of the return transfer are only awaited; the queue checks below verify
            // its result.
            finalReports(finalReceiver);
            assertEquals(0, messagesIn(sqs, TEMP));
            assertEquals(ids, SqsTestSupport.receiveBodies(sqs, SOURCE, 25));
            try {
                SqsManager.putDnaAccountIdIntoQueue("no-put-master-id");
                fail("put after initializeWithTempQueue, which starts no put master");
            } catch (ServiceException expected) {
            }
        } finally {
            system.shutdown();
        }
    }

    static Map<Class<?>, Object> finalReports(JavaTestKit finalReceiver) {
        Map<Class<?>, Object> reports = new HashMap<Class<?>, Object>();
        // One wait per report class. A second report of the same class overwrites the first, which
        // leaves fewer than 3 keys and fails the size check. Each wait allows 8 minutes, longer
        // than the 5-minute gaps between reports.
        for (int i = 0; i < 3; i++) {
            Object report = finalReceiver.expectMsgAnyClassOf(JavaTestKit.duration("8 minutes"),
                    FetchFromQueueMaster.FetchFromQueueReport.class, PutIntoQueueMaster.PutIntoQueueReport.class,
                    DeleteFromQueueMaster.DeleteFromQueueReport.class);
            reports.put(report.getClass(), report);
        }
        assertEquals(3, reports.size());
        return reports;
    }

    /**
     * Visible and in-flight messages of a queue.
     */
    private static int messagesIn(AmazonSQS sqs, String queueName) {
        Map<String, String> attributes = sqs.getQueueAttributes(new GetQueueAttributesRequest(
                sqs.getQueueUrl(queueName).getQueueUrl()).withAttributeNames(
                "ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible")).getAttributes();
        // Visible and not-visible counts are added together; for example, 3 visible plus 22 in
        // flight gives 25.
        return Integer.parseInt(attributes.get("ApproximateNumberOfMessages")) +
                Integer.parseInt(attributes.get("ApproximateNumberOfMessagesNotVisible"));
    }
}
