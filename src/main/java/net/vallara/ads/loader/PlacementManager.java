/*
 * Keeps one AdLoader per placement name, together with the list of active names. A loader is
 * created through getLoader only for an active name, and subclasses decide through
 * isPlacementAvailable and createConfig which names can be built and with what config. Every
 * method that touches the map is synchronized on the manager.
 */
package net.vallara.ads.loader;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.utils.AcbApplicationHelper;

public abstract class PlacementManager {
	 /**
	  * Entries stay after disable; only removeLoader drops them.
	  */
	 private HashMap<String, AdLoader> loaders = new HashMap<String, AdLoader>();
	 /**
	  * Active names; copy-on-write, so reloadAll iterates a snapshot.
	  */
	 private CopyOnWriteArrayList<String> placementNames = new CopyOnWriteArrayList<String>();

	 // Returns the loader of an active placement, creating it on first use; null if the placement is not active.
	 public synchronized AdLoader getLoader(Context context, PlacementConfig config)
	 {
	     AdLoader loader = null;
	     if (config != null) {
	         if (placementNames.contains(config.getPlacementName())) {
	             loader = this.loaders.get(config.getPlacementName());
	             if (loader == null) {
	                 loader = new AdLoader(context, config, this);
	                this.loaders.put(config.getPlacementName(), loader);
	             }
	         }
	     }
	     return loader;
	 }

	 protected synchronized void removeLoader(AdLoader loader)
	 {
	     this.loaders.remove(loader.getConfig().getPlacementName());
	 }

	 public synchronized void enablePlacements(String... names)
	 {
	     if ((names != null) && (names.length > 0)) {
	         for (String name : names) {
	             // Names already active are skipped, so repeated or duplicate names add nothing; a
	             // name still in loaders from an earlier enable keeps its old loader.
	             if (!this.placementNames.contains(name)) {
	                 this.placementNames.add(name);
	                 if ((!this.loaders.containsKey(name)) && (isPlacementAvailable(name))) {
	                	 PlacementConfig config = createConfig(name);
	                	 getLoader(AcbApplicationHelper.getContext(), config);
	                 }
	             }
	         }
	     }
	 }

	 public synchronized void reloadAll()
	 {
	     for (String name : this.placementNames) {
	         if (this.loaders.containsKey(name)) {
	             PlacementConfig config = createConfig(name);
	             // Existing loaders get a fresh config in place instead of being recreated.
	             this.loaders.get(name).updateConfig(config);
	         } else if (isPlacementAvailable(name)) {
	        	 PlacementConfig config = createConfig(name);
	        	 getLoader(AcbApplicationHelper.getContext(), config);
	         }
	     }
	 }

	 public synchronized void disablePlacements(String... names)
	 {
	     if ((names != null) && (names.length > 0)) {
	         for (String name : names) {
	             if (this.placementNames.contains(name)) {
	                 this.placementNames.remove(name);
	                 if (this.loaders.containsKey(name)) {
	                     AdLoader loader = this.loaders.get(name);
	                     // The loader is deactivated but stays in the map; reloadAll ignores it
	                     // because it walks only active names.
	                     loader.deactivate();
	                 }
	             }
	         }
	     }
	 }

	 protected abstract PlacementConfig createConfig(String name);

	 protected abstract boolean isPlacementAvailable(String name);
}
