/*
 * Caches Depictable objects under numeric ids in two separate tables, maps and products, each of
 * which holds either one object shared by every frame or an array with one slot per frame. Setters
 * fill individual frames or all frames at once, getters resolve an id and frame to an object, and
 * the completeness checks report whether the first N frames are filled. getCopy produces an
 * independent cache by cloning every stored Depictable.
 */
package fsl.main;

import fsl.depict.Depictable;
import fsl.util.Configurator;

import java.util.HashMap;

public class DepictableCache
{
	/**
	 * Read from the configuration key MAXFRAMES; it is the length of every per-frame array, so
	 * frame indexes must lie between zero and MAX_FRAMES minus one.
	 */
	private static final int MAX_FRAMES =
		Configurator.getConfigurator().getAsInteger("MAXFRAMES");

	// Each value is either a single Depictable shared by all frames
	// or a Depictable[] holding one entry per frame.
	HashMap<Long, Object> maps;
	/**
	 * Follows the same single-or-array rule as maps.
	 */
	HashMap<Long, Object> products;

	public DepictableCache()
	{
		maps = new HashMap<Long, Object>();
		products = new HashMap<Long, Object>();
	}

	/**
	 * Array lengths and empty slots are kept, so the copy reports the same frames as complete as
	 * the original does.
	 */
	public synchronized DepictableCache getCopy()
	{
		DepictableCache newCache = new DepictableCache();
		// Starting from a copy gives the same key set; the loop then replaces each value with its
		// clone.
		newCache.maps = new HashMap<Long, Object>(maps);

		for (Long curId : maps.keySet())
		{
			Object object = maps.get(curId);
			
			if (object instanceof Depictable[])
			{
				Depictable[] array = (Depictable[]) object;
				Depictable[] newDepictableArray = new Depictable[array.length];
				for (int i = 0; i < array.length; i++)
				{
					// An empty slot is a frame that has not been set yet, so it stays empty in the
					// copy.
					if(array[i] == null)
						continue;
					newDepictableArray[i] = (Depictable) array[i].clone();
				}
				
				object = newDepictableArray;
			}
			else
			{
				object = ((Depictable)object).clone();
			}
			
			newCache.maps.put(curId, object);
		}
		
		newCache.products = new HashMap<Long, Object>(products);
		for (Long curId : products.keySet())
		{
			Object object = products.get(curId);
			if (object instanceof Depictable[])
			{
				Depictable[] array = (Depictable[]) object;
				Depictable[] newDepictableArray = new Depictable[array.length];
				for (int i = 0; i < array.length; i++)
				{
					if(array[i] == null)
						continue;
					
					newDepictableArray[i] = (Depictable) array[i].clone();
				}
				
				object = newDepictableArray;
			}
			else
			{
				object = ((Depictable)object).clone();
			}
			
			newCache.products.put(curId, object);
		}

		return newCache;
	}

	public void clear()
	{
		maps.clear();
		products.clear();
	}

	/**
	 * Returns null when the id is absent or the slot is empty. A shared object is returned for any
	 * frame number, while an array throws if the frame is at or past its length.
	 */
	public Depictable getMapForFrame(long dataId, int frame)
	{
		Object tempObject = maps.get(dataId);
		if (tempObject == null) return null;
		if (tempObject instanceof Depictable[])
		{
			Depictable[] tempArray = (Depictable[]) tempObject;
			return tempArray[frame];
		}
		else
		{
			return (Depictable) tempObject;
		}
	}

	public Depictable getProductForFrame(long dataId, int frame)
	{
		Object tempObject = products.get(dataId);
		if (tempObject == null) return null;
		if (tempObject instanceof Depictable[])
		{
			Depictable[] tempArray = (Depictable[]) tempObject;
			return tempArray[frame];
		}
		else
		{
			return (Depictable) tempObject;
		}
	}

	/**
	 * With slots 0 and 1 set and slot 2 empty, loadedFrames 2 gives true but 3 gives false. A
	 * shared object always counts as complete.
	 */
	public boolean isMapComplete(long currentId, int loadedFrames)
	{
		Object tempObject = maps.get(currentId);
		if (tempObject == null)
			return false;
		if (tempObject instanceof Depictable[])
		{
			Depictable[] tempArray = (Depictable[]) tempObject;
			for (int i = 0; i < loadedFrames; i++)
			{
				if (tempArray[i] == null)
					return false;
			}
			return true;
		}
		else
		{
			return true;
		}
	}

	public boolean isProductComplete(long currentProduct, int loadedFrames)
	{
		Object tempObject = products.get(currentProduct);
		if (tempObject == null)
			return false;
		if (tempObject instanceof Depictable[])
		{
			Depictable[] tempArray = (Depictable[]) tempObject;
			for (int i = 0; i < loadedFrames; i++)
			{
				if (tempArray[i] == null)
					return false;
			}
			return true;
		}
		else
		{
			return true;
		}
	}

	/**
	 * If the id held a shared object, it is replaced by a new array that holds only this frame.
	 */
	public void setMapForFrame(long mapId, int frameId, Depictable object)
	{
		Long mapIdLong = mapId;
		Object tempObject = maps.get(mapIdLong);
		Depictable[] array;
		if (tempObject != null && tempObject instanceof Depictable[])
		{
			array = (Depictable[]) tempObject;
		}
		else
		{
			array = new Depictable[MAX_FRAMES];
		}
		array[frameId] = object;
		// This put stores a newly created array; for an existing array it only rewrites the same
		// reference.
		maps.put(mapIdLong, array);
	}

	/**
	 * Any per-frame array stored under this id is replaced, and its entries are dropped.
	 */
	public void setMapForAllFrames(long mapId, Depictable object)
	{
		maps.put(mapId, object);
	}

	public void removeMap(long mapId)
	{
		maps.remove(mapId);
	}

	public void setProductForFrame(long mapId, int frameId, Depictable object)
	{
		Long mapIdLong = mapId;
		Object tempObject = products.get(mapIdLong);
		Depictable[] array;
		if (tempObject != null && tempObject instanceof Depictable[])
		{
			array = (Depictable[]) tempObject;
		}
		else
		{
			array = new Depictable[MAX_FRAMES];
		}
		array[frameId] = object;
		products.put(mapIdLong, array);
	}

	public void setProductForAllFrames(long mapId, Depictable object)
	{
		products.put(mapId, object);
	}

	public void removeProduct(long mapId)
	{
		products.remove(mapId);
	}
}
