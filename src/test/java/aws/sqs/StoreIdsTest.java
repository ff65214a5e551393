package aws.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;

import com.amazonaws.services.sqs.AmazonSQS;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Storing ids: one alone and a list that is split into buckets of at most 10.
 */
public class StoreIdsTest {

    @Test
    public void storesEachIdOnceIntoTheNamedQueueOnly() throws Exception {
        AmazonSQS sqs = SqsTestSupport.client();
        // its name ends with the stored-to queue's name, and it exists before the put master looks
        sqs.createQueue("tmp-dna-ids");
        ActorSystem system = ActorSystem.create("store");
        try {
            SqsManager.initializeOnlyForStoringIds(system, "dna-ids", SqsTestSupport.REGION, 2);
            // One id is put alone and the other 23 as one list, which is split into buckets of 10,
            // 10 and 3.
            List<String> ids = SqsTestSupport.ids("id", 24);
            SqsManager.putDnaAccountIdIntoQueue(ids.get(0));
            SqsManager.putDnaAccountIdIntoQueue(Collections.singletonList(ids.subList(1, 24)));

            assertEquals(ids, SqsTestSupport.receiveBodies(sqs, "dna-ids", 24));
            // Expecting 0 stops this wait at the first empty receive.
            assertTrue(SqsTestSupport.receiveBodies(sqs, "tmp-dna-ids", 0).isEmpty());
        } finally {
            system.shutdown();
        }
    }
}
