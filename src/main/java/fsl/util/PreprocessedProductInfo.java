package fsl.util;

import fsl.depict.ProductVisualInfo;

/**
 * Subclass of URLProductInfo adding extra information required to work with preprocessed map files as individual product layers.
 */
public class PreprocessedProductInfo extends URLProductInfo {

	protected String[] processingCommands;
	protected String[] processedFiles;
	protected String[] formattingFiles;

	/**
	 * Constructor.  Passes the common arguments to the superclass, marking the product as preprocessed,
	 * and stores the preprocessing information.
	 */
	public PreprocessedProductInfo (long key, boolean overlay, int layerIndex, int orderAdjustment, String layerLabel, ProductVisualInfo visualInfo,
			ProductModel model, String[] urls, boolean urlEnabled, String[] processingCommands, String[] processedFiles, String[] formattingFiles) {

		super (key, overlay, true, layerIndex, orderAdjustment, layerLabel, visualInfo, model, urls, urlEnabled);

		this.processingCommands = processingCommands;
		this.processedFiles = processedFiles;
		this.formattingFiles = formattingFiles;
	}

	/**
	 * Method to return the processing commands required to work with the preprocessed layer in this product's group.
	 * @return an array containing each of the processing command patterns
	 */
	public String[] getProcessingCommands () {
		return processingCommands;
	}

	/**
	 * Method to return the processed files present within the the preprocessed layer in this product's group.
	 * @return an array containing each of the processed files
	 */
	public String[] getProcessedFiles () {
		return processedFiles;
	}

	/**
	 * Method to return the formatting files that should be applied to the processed files within this product's layer.
	 * @return an array containing each of the formatting files
	 */
	public String[] getFormattingFiles () {
		return formattingFiles;
	}
}
