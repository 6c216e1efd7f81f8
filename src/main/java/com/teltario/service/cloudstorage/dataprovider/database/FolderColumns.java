/*
 * Lists all folder record columns in COLUMNS and a four-column subset of them in SIMPLE_COLUMNS.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

public interface FolderColumns {

	public static final String COLUMNS[] = { "_id", "cloud_id", "cloud_type",
			"name", "user_id", "path", "hasfile", "upperid",
			"lastmodifytime", "createtime", "cover_cloud_id", "ext"};
	public static final String SIMPLE_COLUMNS[] = { "_id",
			"name", "path", "hasfile"};

}
