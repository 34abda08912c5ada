/*
 * Checks Protocol's encoder and parser, MachineProgress and MachineNotice using byte arrays built
 * by hand. Each field is a tag byte followed by its value. scalarFields turns a message back into
 * a map from field number to value, so tests compare the encoder's output through it. Progress and
 * notice tests feed status messages in sequence, because both classes keep state between calls.
 */
package com.lordazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The machine protocol: Protocol's encoding, MachineProgress and MachineNotice. */
public class ProtocolTest {
    /**
     * Builds a status message with fields 3 to 7 in the order of the parameters. Each value is
     * cast to one byte after its tag, so only values 0 to 127 come out as a single value byte.
     */
    private static byte[] status(long state, long index, long configurations, long total, long local) {
        return new byte[]{0x18, (byte) state, 0x20, (byte) index, 0x28, (byte) configurations,
                0x30, (byte) total, 0x38, (byte) local};
    }

    @Test public void encodesControlsAndBallsThatParseBack() {
        assertArrayEquals(new byte[]{0x18, 0x01}, Protocol.control(Protocol.START));
        // Only the known control codes are accepted; 4 must be refused rather than sent.
        assertThrows(IllegalArgumentException.class, () -> Protocol.control(4));
        Map<Integer, Long> ball = Protocol.scalarFields(Protocol.boundedBall("Y1", 5, 25, 0, 7, 2, 1));
        // The expected fields for a Y1 ball at these settings. The same call for model "Y1PB"
        // gives 186 instead of 196 in field 3, so the model name changes the encoding.
        assertEquals(Map.of(3, 196L, 4, 196L, 5, 2100L, 6, 1890L, 7, 1L, 8, 3L, 9, 0L), ball);
        assertEquals(186L, (long) Protocol.scalarFields(Protocol.boundedBall("Y1PB", 5, 25, 0, 7, 2, 1)).get(3));
        // Clamped so both motors fit: speed 9 with spin 1 at effect 3 gives 250 and 208.
        Map<Integer, Long> clamped = Protocol.scalarFields(Protocol.boundedBall(9, 20, 1, 5, 2, 3));
        assertEquals(250L, (long) clamped.get(3));
        assertEquals(208L, (long) clamped.get(4));
    }

    @Test public void refusesSettingsAndProgramsOutOfRange() {
        // The plain ball() refuses values that are out of range. This includes the speed 9, spin
        // 1, effect 3 case that boundedBall clamps instead of refusing. An unknown model "Y2" is
        // refused too.
        assertThrows(IllegalArgumentException.class, () -> Protocol.ball(5, 27, 0, 5, 2));
        assertThrows(IllegalArgumentException.class, () -> Protocol.ball(10, 25, 0, 5, 2));
        assertThrows(IllegalArgumentException.class, () -> Protocol.ball(9, 20, 1, 5, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> Protocol.boundedBall("Y2", 5, 25, 0, 5, 2, 1));
        // A sequence needs at least one ball, and 25 copies of a valid ball are refused as too
        // many.
        assertThrows(IllegalArgumentException.class, () -> Protocol.sequence(Collections.emptyList()));
        assertThrows(IllegalArgumentException.class,
                () -> Protocol.sequence(Collections.nCopies(25, Protocol.ball(5, 25, 0, 5, 2))));
        // Copies a valid ball but replaces its last byte with 0x80 followed by 0x00, a two-byte
        // varint form. sequence must refuse the altered ball even though each original field was
        // valid.
        byte[] padded = Protocol.ball(5, 25, 0, 5, 2);
        byte[] longer = new byte[padded.length + 1];
        System.arraycopy(padded, 0, longer, 0, padded.length - 1);
        longer[padded.length - 1] = (byte) 0x80;
        longer[padded.length] = 0x00;
        assertThrows(IllegalArgumentException.class, () -> Protocol.sequence(List.of(longer)));
        byte[] program = Protocol.continuous(List.of(Protocol.ball(5, 25, 0, 5, 2)));
        // A continuous program is expected to carry 1 in field 3.
        assertEquals(1L, (long) Protocol.scalarFields(program).get(3));
        byte[] single = Protocol.single(5, 25, 0, 5, 4);
        // single() must produce exactly the same bytes as a sequence holding that one ball.
        assertArrayEquals(Protocol.sequence(List.of(Protocol.ball(5, 25, 0, 5, 4))), single);
    }

    @Test public void parsingRejectsBrokenMessages() {
        // The four messages are, in order: a varint cut off after a continuation byte, a tag with
        // field number 0, a length of 5 with one byte left, and a tag whose wire type scalarFields
        // rejects.
        assertThrows(IllegalArgumentException.class, () -> Protocol.scalarFields(new byte[]{0x18, (byte) 0x80}));
        assertThrows(IllegalArgumentException.class, () -> Protocol.scalarFields(new byte[]{0x00, 0x01}));
        assertThrows(IllegalArgumentException.class, () -> Protocol.scalarFields(new byte[]{0x22, 0x05, 0x01}));
        assertThrows(IllegalArgumentException.class, () -> Protocol.scalarFields(new byte[]{0x1b}));
        // A ten-byte length that decodes to -12 must not move the cursor back.
        assertThrows(IllegalArgumentException.class, () -> Protocol.scalarFields(new byte[]{0x22, (byte) 0xf4,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01}));
        // A repeated field does not throw; the last value wins, so field 3 reads 2.
        assertEquals(Map.of(3, 2L), Protocol.scalarFields(new byte[]{0x18, 0x01, 0x18, 0x02}));
    }

    @Test public void progressAcceptsOnlyTheExactPassInOrder() {
        // The tracker expects three configurations. Reports must name that count, advance total by
        // at most one, and keep index and local consistent.
        MachineProgress progress = new MachineProgress(3);
        progress.accept(status(1, 0, 3, 0, 0));
        // A report with configurations 0 is ignored rather than refused, so total stays 0.
        progress.accept(status(1, 0, 0, 1, 1));
        assertEquals(0, progress.total());
        progress.accept(status(1, 0, 3, 1, 1));
        // Repeating the same report is accepted without counting the ball twice. The next report
        // brings total to 2.
        progress.accept(status(1, 0, 3, 1, 1));
        progress.accept(status(1, 1, 3, 2, 1));
        assertFalse(progress.complete());
        // Each of these is refused: total 3 with index still 1, a count of 4 configurations, local
        // 2, and state 7. None of them change the count, as the following assert of 2 shows.
        assertThrows(IllegalArgumentException.class, () -> progress.accept(status(1, 1, 3, 3, 1)));
        assertThrows(IllegalArgumentException.class, () -> progress.accept(status(1, 2, 4, 3, 1)));
        assertThrows(IllegalArgumentException.class, () -> progress.accept(status(1, 2, 3, 3, 2)));
        assertThrows(IllegalArgumentException.class, () -> progress.accept(status(7, 2, 3, 3, 1)));
        assertEquals(2, progress.total());
        // The matching report for the third ball is accepted and marks the pass complete.
        progress.accept(status(1, 2, 3, 3, 1));
        assertTrue(progress.complete());
        assertThrows(IllegalArgumentException.class, () -> new MachineProgress(25));
    }

    @Test public void progressRefusesASkippedCount() {
        MachineProgress progress = new MachineProgress(12);
        progress.accept(status(1, 0, 12, 1, 1));
        // Jumping from total 1 to 3 is refused and leaves the count at 1.
        assertThrows(IllegalArgumentException.class, () -> progress.accept(status(1, 2, 12, 3, 1)));
        assertEquals(1, progress.total());
    }

    @Test public void noticeExplainsCodesAndClearsFeederWarningsOnlyWhenFeedingAdvances() {
        MachineNotice notice = new MachineNotice();
        // Code 4 gives a notice that is not a feeder notice. So a dispatched start followed by
        // total moving from 0 to 1 must not clear it; only code 0 does.
        assertTrue(notice.accept(new byte[]{0x18, 0x04}));
        assertTrue(notice.message(), notice.message().startsWith("El movimiento horizontal está bloqueado"));
        assertFalse(notice.feeder());
        notice.startDispatched();
        notice.observeStatus(Protocol.scalarFields(status(1, 0, 12, 0, 0)));
        notice.observeStatus(Protocol.scalarFields(status(1, 0, 12, 1, 1)));
        assertTrue("only feeder codes clear by feeding", notice.present());
        assertFalse(notice.accept(new byte[]{0x18, 0x00}));
        assertFalse(notice.present());

        // Code 1 is a feeder notice. It clears only when a start was dispatched and the total then
        // advances, 0 to 1 here. The same advance without a dispatched start leaves it shown.
        assertTrue(notice.accept(new byte[]{0x18, 0x01}));
        assertTrue(notice.feeder());
        notice.observeStatus(Protocol.scalarFields(status(1, 0, 12, 1, 1)));
        assertTrue("no start was dispatched", notice.present());
        notice.startDispatched();
        notice.observeStatus(Protocol.scalarFields(status(1, 0, 12, 0, 0)));
        notice.observeStatus(Protocol.scalarFields(status(1, 0, 12, 1, 1)));
        assertFalse(notice.present());

        // A message with no usable fields still raises a notice, worded as not interpreted. After
        // linkLost the notice stays shown but is no longer confirmed.
        assertTrue(notice.accept(new byte[]{0x1b}));
        assertTrue(notice.message(), notice.message().contains("sin interpretar"));
        notice.linkLost();
        assertTrue(notice.present());
        assertFalse(notice.confirmed());
    }
}
