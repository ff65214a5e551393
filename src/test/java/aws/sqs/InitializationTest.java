/*
 * Checks that SqsManager throws ServiceException for calls made before the setup they need: a put
 * before any initialization, and a transfer after only initializeOnlyForStoringIds.
 */
package aws.sqs;

import static org.junit.Assert.fail;

import akka.actor.ActorSystem;

import exceptions.ServiceException;

import org.junit.Test;

/**
 * Calls made before the initialization that they need.
 */
public class InitializationTest {

    @Test
    public void callsBeforeTheirInitializationThrow() {
        ActorSystem system = ActorSystem.create("initialization");
        try {
            try {
                // If no ServiceException comes, fail ends the test; any other exception type fails
                // it as well.
                SqsManager.putDnaAccountIdIntoQueue("early-id");
                fail("put before any initialization");
            } catch (ServiceException expected) {
            }
            SqsManager.initializeOnlyForStoringIds(system, "initialization-ids", SqsTestSupport.REGION, 1);
            try {
                // deadLetters serve as both receivers, since no report is expected here.
                SqsManager.transferDnaIdsFromQueueToTempQueue(system.deadLetters(), system.deadLetters());
                fail("transfer after initializeOnlyForStoringIds");
            } catch (ServiceException expected) {
            }
        } finally {
            // Shut down in finally so the actor system stops even when a check fails.
            system.shutdown();
        }
    }
}
