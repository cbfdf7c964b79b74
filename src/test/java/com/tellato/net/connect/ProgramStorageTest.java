/*
 * Checks that next and previous walk the whole list in the order it was added, types mixed, and
 * wrap at both ends. With 101, 7 and 330: next of 101 is 7 and getUpProgram of 101 wraps to 330;
 * next of 330 wraps to 101 and getUpProgram of 330 is 7.
 */
package com.tellato.net.connect;

import static org.junit.Assert.assertEquals;

import com.tellato.program.Program;

import org.junit.Test;

/** The next and previous channel that a swipe asks for. */
public class ProgramStorageTest {

    @Test
    public void nextAndPreviousChannelGoRoundTheWholeList() {
        ProgramStorage storage = new ProgramStorage();
        storage.addProgram(new Program(101, "News", ProgramStorage.TYPE_TV, false, false, false, false));
        storage.addProgram(new Program(7, "Radio 1", ProgramStorage.TYPE_RADIO, false, false, false, false));
        storage.addProgram(new Program(330, "Movies", ProgramStorage.TYPE_TV, false, false, false, false));

        storage.setCurrentProgramId(101);
        assertEquals(7, storage.getNextProgram().getId());
        assertEquals(330, storage.getUpProgram().getId());
        storage.setCurrentProgramId(330);
        assertEquals(101, storage.getNextProgram().getId());
        assertEquals(7, storage.getUpProgram().getId());
    }
}
