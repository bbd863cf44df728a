package com.im.commons.db.ddl;

/**
 * Provides the base functionality that a DDL node has to provide
 *
 */
public interface AbstractInfo {



	/**
         * Called when this DDL node is added to the underlying model cache.
         * The parent's table set is looked up in the cache, updated with this node
         * and stored back into the cache.
         *
         * @param parentID The full parent name
         */
	public void addToModel(String parentID, DBItemsCache dbItemsCache);



	/**
         * Called when this DDL node is removed from the underlying model cache.
         * The parent's table set is looked up in the cache, updated without this node
         * and stored back into the cache.
         *
         * @param parentID The full parent name
         */
	public void removeFromModel(String parentID, DBItemsCache dbItemsCache);

}
