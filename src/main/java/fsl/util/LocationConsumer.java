package fsl.util;

// a consumer of locations supplied by a LocationProducer
public interface LocationConsumer {
	void locationProvided(LocationProducer producer, int scale, int scaleFactor, boolean fourPoints, CoordConverter converter);
	void locationDenied(LocationProducer producer);
}
