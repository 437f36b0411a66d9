import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant.BatchPopulateAction;
import fsl.util.LatLong;
import org.junit.Test;

/**
 * Received bytes are read into FXC's own classes and the Java platform's
 * only: a batch of broadcast items holding a class from elsewhere (this
 * one, in no package) is refused.
 */
public class MessageFilterTest {
	static class Item extends LatLong {
	}

	@Test
	public void aBatchIsReadWithFXCsClassesOnly() throws Exception {
		BroadcastItem[] read = BatchPopulateAction.deserialize(
			BatchPopulateAction.serialize(new BroadcastItem[] {new LatLong(40f, -105f)}, true), true);
		assertEquals(-105f, ((LatLong) read[0]).lon, 0f);
		assertNull(BatchPopulateAction.deserialize(
			BatchPopulateAction.serialize(new BroadcastItem[] {new LatLong(), new Item()}, true), true));
	}
}
