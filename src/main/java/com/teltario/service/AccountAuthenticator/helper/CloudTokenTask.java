/*
 * Background task that reads, stores and removes auth tokens through the static CloudsProvider
 * instance, quoting every value in its raw SQL with sqlLiteral. doInBackground hands the first
 * parameter map to runRequest, whose command entry picks query, insert or delete. Each database
 * step is skipped while CloudsProvider.instance is null.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;

public class CloudTokenTask extends AsyncTask {

	final CloudsProvider provider;

	public CloudTokenTask(CloudsProvider provider) {
		super();
		this.provider = provider;
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String sqlLiteral(String value) {
		// String.valueOf turns null into the word null, so a null value is quoted as that text
		// rather than SQL NULL; O'Brien becomes 'O''Brien'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Joins authtokens to clouds on cloud_id and always filters by account_type; account_name and
	 * authtoken_type filter only when non-empty. Only the first row is read, and with no match
	 * every field of the record stays null.
	 */
	public TokenRecord queryToken(String accountName, String accountType, String authTokenType) {
		TokenRecord record = new TokenRecord();	
		String where = "select [authtoken],[account_name], [account_type],[authtoken_type] from [authtokens]  join [clouds]  on authtokens.cloud_id=clouds.id where  account_type="
				+ sqlLiteral(accountType);
		
		where += TextUtils.isEmpty(accountName) ? "" : " AND\t[account_name]=" + sqlLiteral(accountName);
		
		where += TextUtils.isEmpty(authTokenType) ? "" :" AND clouds.authtoken_type=" + sqlLiteral(authTokenType);
			
		if (CloudsProvider.instance != null) {
			Cursor cursor = CloudsProvider.instance.query(CloudsProvider.authTokenUri, null, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				record.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
				record.accountType = cursor.getString(cursor.getColumnIndex("account_type"));
				record.authToken = cursor.getString(cursor.getColumnIndex("authtoken"));
			}
			if (cursor != null) {
				cursor.close();
			}
		}	
		return record;
	}

	/**
	 * Only objs[0] is read, and an unmatched command does nothing. Every branch returns null.
	 */
	protected String runRequest(HashMap<String, String>... objs) {
	
		HashMap<String, String> dic = objs[0];

		String action = dic.get(CloudsProvider.commandKey);
		String authToken = dic.get(CloudsProvider.authTokenKey);
		String authAccount = dic.get(CloudsProvider.accountNameKey);
		String accountType = dic.get(CloudsProvider.accountTypeKey);
		String authTokenType = dic.get(CloudsProvider.authTokenTypeKey);
		String resultType = null;
		if (action.equals(CloudsProvider.queryKey)) {
			provider.getAuthToken(authAccount, accountType, authTokenType);
		} else if (action.equals(CloudsProvider.insertKey)) {
			Account account = new Account(authAccount, accountType);
			insertToken(account, authTokenType, authToken);
		} else if (action.equals(CloudsProvider.deleteKey)) {
			deleteTokens(accountType, authTokenType);
		}
		return resultType;
	}

	public void insertToken(Account account, String authTokenType, String authToken) {
		// cloud_id is the primary key of authtokens, so insert or replace keeps one token per
		// cloud: a second account's token for the same cloud overwrites the first.
		String sql = "insert  or replace into authtokens(cloud_id,account_name,authtoken) values((select id from clouds where    account_type="
				+ sqlLiteral(account.type)
				+ "   AND authtoken_type="
				+ sqlLiteral(authTokenType)
				+ "),"
				+ sqlLiteral(account.name)
				+ ","
				+ sqlLiteral(authToken)
				+ ")";
		ContentValues values = new ContentValues();
		values.put("rawsql", sql);
		if (CloudsProvider.instance != null) {
			CloudsProvider.instance.insert(CloudsProvider.authTokenUri, values);
		}
	}

	/**
	 * Only accountType filters the delete. With the seed data, clouds 2 and 3 share one account
	 * type and lose their tokens together.
	 */
	public void deleteTokens(String accountType, String authTokenType) {
		String sql = "delete from authtokens where cloud_id in (select id from clouds where account_type="
				+ sqlLiteral(accountType) + ")";

		if (CloudsProvider.instance != null) {
			CloudsProvider.instance.delete(CloudsProvider.authTokenUri, sql, null);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] params) {

		String result = runRequest((HashMap<String, String>[])params);
		return result;
	}

}
