package fsl.depict;

import fsl.util.ProductInfo;

import java.io.File;

/**
 * Class that describes a request to load a depictable from a file.
 *
 */
class LoadFileOperation implements DepictableOperation
{
    /**
     * The key used to identify the depictable.
     */
    protected long key;


    /**
     * Information identifying the product being loaded.
     */
    protected ProductInfo info;


    /**
     * The frame index requested.
     */
    protected int frameIndex;


    /**
     * The file to be rendered.
     */
    protected File file;


    /**
     * If the file is a large dataset that can be loaded lossily but faster,
     * this value indicates whether such an option should be used (
     * <code>true</code>) or not (<code>false</code>).
     */
    protected boolean lossy;


    
    /**
     * Constructor
     * 
     * @param    key         Key of the depictable.
     * @param    info        Information identifying the product being loaded.
     * @param    frameIndex  Frame index requested.
     * @param    file        File to be rendered.
     * @param    lossy       If the file is a large dataset that can be loaded
     *                       lossily but faster, this value indicates whether
     *                       such an option should be used (<code>true</code>)
     *                       or not (<code>false</code>).
     */
    public LoadFileOperation(long key, ProductInfo info, int frameIndex, File file,
        boolean lossy)
    {
        this.key = key;
        this.info = info;
        this.frameIndex = frameIndex;
        this.file = file;
        this.lossy = lossy;
    }


    /**
     * Carry out the queued transaction.
     *
     * @param   provider   Object launching the operation.
     * @return            Whether the operation succeeded.
     */
    public boolean execute(DepictableProvider provider)
    {
        return provider.createDepictable(key, info, frameIndex, file, lossy);
    }
}
