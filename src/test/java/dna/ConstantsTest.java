package dna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Parameter names are the mapped values, not the constants' own names.
 */
public class ConstantsTest {

    @Test
    public void asStringGivesTheMappedValue() {
        assertEquals("userId", Constants.HTTP_PARAM_USER_ID.asString());
        // toString still gives the constant's own name.
        assertEquals("HTTP_PARAM_USER_ID", Constants.HTTP_PARAM_USER_ID.toString());
    }
}
