/*
 * Defines the column-name arrays used as query projections for each table that
 * DownloadDbHelper.onCreate creates. Each array lists its table's columns in the same order as the
 * matching CREATE TABLE statement, so position i in an array is cursor column i when the array is
 * passed to DbProvider.query2. Every array starts with BaseColumns._ID, which is "_id", the
 * autoincrement primary key of each table. The //N markers in the CREATE statements count the
 * table name as 0, so a marker //N is array index N-1.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.provider.BaseColumns;

public
class DbColumns {
   /**
    * Matches download_and_upload_cache_table, with 12 entries. For example, file_md5 is index 11
    * here and carries the marker //12 in the CREATE statement.
    */
   public static final String downloadCacheColumns[] = new String[]{
           BaseColumns._ID, "url_src", "file_path", "file_size", "request_counter", "last_modify_date",
           "storage_type", "_index", "success", "file_name", "dest_path", "file_md5"
   };

   /**
    * Matches skydrive_task_table, with 15 entries. This is the only task layout keyed by task_uuid
    * rather than task_id, so code shared across backends cannot use a single column name for the
    * task key.
    */
   public static final String skydriveTaskColumns[] = new String[]{
           BaseColumns._ID, "task_uuid", "task_state", "task_type", "task_directory", "task_file_scr_path", "task_file_tmp_path",
           "task_file_parent_path", "task_file_dst_path", "task_file_size", "task_file_name", "task_file_id", "task_group_uuid",
           "task_msg_id", "task_progress"
   };

   /**
    * All eight group arrays in this class have this same 8-column layout. Code that reads group
    * rows can therefore use the same indexes for every backend, for example group_account_name at
    * index 7.
    */
   public static final String skydriveGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

   /**
    * Matches dropbox_resume_table, with 17 entries. It uses the unprefixed file_* names and ends
    * with task_uploadid at index 15 and task_offset at index 16, which is marked //17 in the
    * CREATE statement.
    */
   public static final String dropboxResumeColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "directory", "file_scr_path", "file_tmp_path", "file_parent_path",
           "file_dst_path", "file_size", "file_name", "file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_uploadid", "task_offset"
   };

   public static final String dropboxGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

   /**
    * Matches asuswebstorage_task_table, with 18 entries. It uses task_file_* names and adds
    * task_attribute, file_check_sum and translation_id at indexes 15 to 17.
    */
   public static final String asuswebstorageTaskColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "task_directory", "task_file_scr_path", "task_file_tmp_path", "task_file_parent_path",
           "task_file_dst_path", "task_file_size", "task_file_name", "task_file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_attribute", "file_check_sum", "translation_id"
   };

   public static final String asuswebstorageGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

   /**
    * Matches googledrive_resume_table, with 16 entries. The only column added after task_progress
    * is task_upload_url, at index 15.
    */
   public static final String googledriveResumeColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "directory", "file_scr_path", "file_tmp_path", "file_parent_path",
           "file_dst_path", "file_size", "file_name", "file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_upload_url"
   };

   public static final String googledriveGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

   /**
    * Matches homecloud_task_table, with 19 entries. task_device_id sits at index 16, so
    * file_check_sum (17) and translation_id (18) are each one position later than in
    * asuswebstorageTaskColumns.
    */
   public static final String homecloudTaskColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "task_directory", "task_file_scr_path", "task_file_tmp_path", "task_file_parent_path",
           "task_file_dst_path", "task_file_size", "task_file_name", "task_file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_attribute", "task_device_id", "file_check_sum", "translation_id"
   };

   public static final String homecloudGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };


   /**
    * Matches baidupcs_resume_table, with 17 entries. It has the googledrive layout plus file_md5
    * at index 16.
    */
   public static final String baidupcsResumeColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "directory", "file_scr_path", "file_tmp_path", "file_parent_path",
           "file_dst_path", "file_size", "file_name", "file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_upload_url", "file_md5"
   };

   public static final String baidupcsGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

   /**
    * Matches aucloud_resume_table. Its layout is the same 16 columns as googledriveResumeColumns.
    */
   public static final String aucloudResumeColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "directory", "file_scr_path", "file_tmp_path", "file_parent_path",
           "file_dst_path", "file_size", "file_name", "file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_upload_url"
   };

   public static final String aucloudGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

   /**
    * Matches yandex_resume_table. It also has the 16-column googledrive layout, ending with
    * task_upload_url at index 15.
    */
   public static final String yandexResumeColumns[] = new String[]{
           BaseColumns._ID, "task_id", "task_state", "task_type", "directory", "file_scr_path", "file_tmp_path", "file_parent_path",
           "file_dst_path", "file_size", "file_name", "file_id", "task_group_uuid", "task_msg_id", "task_progress",
           "task_upload_url"
   };

   public static final String yandexGroupColumns[] = new String[]{
           BaseColumns._ID, "group_uuid", "group_token", "group_file_size", "group_app_name", "group_app_type", "group_net_type",
           "group_account_name"
   };

}
