/*
 * Loads sync schedule profiles from the XML asset into SQLite tables, rebuilding them only when
 * the root element's version attribute differs from the version stored in engine settings.
 * checkUpdate opens and parses the asset and reads that version. It then drops and recreates the
 * profile tables and walks the profile, weekday and sync elements, inserting one row per level
 * that carries the parent row's id. The three insert helpers share one static ContentValues.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProfileUpdater {
	
	private static final String TAG = ProfileUpdater.class.getSimpleName();
	
	/**
	 * Maps weekday element names to weekday_index, from "sun" as 1 through "sat" as 7; Thursday's
	 * key is "thur", and any child name not in this map is skipped.
	 */
	private static final HashMap<String, Integer> sWeekDays = new HashMap<String, Integer>();
	static {
		sWeekDays.put("sun", 1);
		sWeekDays.put("mon", 2);
		sWeekDays.put("tue", 3);
		sWeekDays.put("wed", 4);
		sWeekDays.put("thur", 5);
		sWeekDays.put("fri", 6);
		sWeekDays.put("sat", 7);
	}

	/**
	 * Maps a sync element's method attribute to the stored sync_method value.
	 */
	private static final HashMap<String, Integer> sSyncMethods = new HashMap<String, Integer>();
	static {
		sSyncMethods.put("push", 1);
		sSyncMethods.put("polling", 2);
		sSyncMethods.put("manual", 0);
		
	}
	
	/**
	 * Each insert helper clears this before filling it, so no column from an earlier insert leaks
	 * into the next row.
	 */
	private static ContentValues sValues = new ContentValues();

	static long addSyncProfile(SQLiteDatabase db, String name, String description) {
		sValues.clear();
		sValues.put("display_name", name);
		sValues.put("description", description);
		// db.insert returns the new row id, or -1 on failure, which checkUpdate uses to skip the
		// children of a failed row.
		return db.insert("sync_profiles", null, sValues);
	}
	
	static long addSyncDays(SQLiteDatabase db, long profileId, int weekdayIndex) {
		sValues.clear();
		sValues.put("sync_profile_id", profileId);
		sValues.put("weekday_index", weekdayIndex);
		return db.insert("sync_days", null, sValues);
	}
	
	static long addSyncTimes(SQLiteDatabase db, long syncDayId, int begin, int end, int method) {
		sValues.clear();
		sValues.put("sync_day_id", syncDayId);
		sValues.put("begin", begin);
		sValues.put("end", end);
		sValues.put("sync_method", method);
		return db.insert("sync_times", null, sValues);
	}


	/**
	 * @param militaryTime ex) 18:53
	 * @return minutes
	 */
	static int parseToMinutes(String militaryTime) {
		// Only the five-character HH:MM form passes; the character at index 2 is not checked, and
		// non-digit hours or minutes throw NumberFormatException from Integer.valueOf.
		if (militaryTime.length() != 5) {
			throw new NumberFormatException("Invalid time format:" + militaryTime);
		}
		
		int hours = Integer.valueOf(militaryTime.substring(0, 2));
		int minutes = Integer.valueOf(militaryTime.substring(3));
		
		// For example, "18:53" gives 18 * 60 + 53 = 1133.
		return (hours * 60) + minutes;
	}

	private static void closeStream(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void checkUpdate(Context context, SQLiteDatabase db) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		InputStream is = null;
		try {
			is = context.getAssets().open("sync_profiles.xml");

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		DocumentBuilder builder = null;
		try {
			builder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			closeStream(is);
			return;
		}
		
		Document doc = null;
		try {
			doc = builder.parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			// Closes the stream whether parsing succeeds or fails.
			closeStream(is);
		}

		String version = null;
		try {
			NodeList root = doc.getElementsByTagName("sync_profiles");
			// A missing root element or version attribute throws here and is caught below, ending
			// the update before the database is touched.
			NamedNodeMap root_attrs = root.item(0).getAttributes();
	
			Node attr = root_attrs.getNamedItem("version");
			version = attr.getNodeValue();
			if (version == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		String oldVersion = EmailProvider.EngineSettings.getString(db, "sync_profile_version");
		
		// A version never stored before also differs here, so the first run builds the tables.
		if (!version.equals(oldVersion)) {
			// Joins a transaction the caller already has open; only a transaction begun here is
			// marked successful and ended here, otherwise the caller's commit decides.
			boolean outerTx = db.inTransaction();
			if (!outerTx) {
				db.beginTransaction();
			}

			try {
				// Old profile rows are dropped, not merged, so after commit the tables hold the
				// asset's contents.
				EngineDatabase.dropProfileTables(db);
				EngineDatabase.createProfileTables(db);
				
				NodeList profiles = doc.getElementsByTagName("profile");

				for (int i = 0; i < profiles.getLength(); ++i) {
					Node profile = profiles.item(i);
					NamedNodeMap profileAttrs = profile.getAttributes();
					Node nameNode = profileAttrs.getNamedItem("name");
					Node descNode = profileAttrs.getNamedItem("description");

					NodeList weekDayList = profile.getChildNodes();

					long profileId = addSyncProfile(db, nameNode.getNodeValue(), descNode.getNodeValue());
					// When a profile insert fails, that profile's weekdays are skipped but later
					// profiles still load.
					if (profileId == -1 || weekDayList == null) {
						continue;
					}

					for (int j = 0; j < weekDayList.getLength(); ++j) {
						Node weekDay = weekDayList.item(j);
						// Child nodes include whitespace text nodes, whose names are not in the
						// map, so they are skipped here.
						if (!sWeekDays.containsKey(weekDay.getNodeName())) {
							continue;
						}

						long syncDayId = addSyncDays(db, profileId, sWeekDays.get(weekDay.getNodeName()));
						NodeList syncTimeNodes = weekDay.getChildNodes();
						if (syncDayId == -1 || syncTimeNodes == null) {
							continue;
						}

						for (int k = 0; k < syncTimeNodes.getLength(); ++k) {
							Node syncTimeNode = syncTimeNodes.item(k);
							if (!"sync".equals(syncTimeNode.getNodeName())) {
								continue;
							}

							NamedNodeMap syncTimeAttrs = syncTimeNode.getAttributes();
							Node beginNode = syncTimeAttrs.getNamedItem("begin");
							Node endNode = syncTimeAttrs.getNamedItem("end");
							Node syncMethodNode = syncTimeAttrs.getNamedItem("method");

							addSyncTimes(db, syncDayId,
									parseToMinutes(beginNode.getNodeValue()),
									parseToMinutes(endNode.getNodeValue()),
									sSyncMethods.get(syncMethodNode.getNodeValue()));
						}
					}
				}

				// Written in the same transaction as the rows, so when the transaction is owned
				// here an exception above leaves both the tables and the stored version unchanged.
				EmailProvider.EngineSettings.putString(db, "sync_profile_version", version);

				if (!outerTx) {
					db.setTransactionSuccessful();
				}
			} finally {
				if (!outerTx) {
					db.endTransaction();
				}

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
