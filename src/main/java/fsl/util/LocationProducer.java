package fsl.util;

// a producer of locations for a LocationConsumer
public interface LocationProducer {
	void locationNeeded(LocationConsumer consumer);
}
