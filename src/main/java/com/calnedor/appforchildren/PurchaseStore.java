/*
 * Keeps the purchase, review, launch-count and tutorial flags in one private SharedPreferences
 * file whose name begins with the default store's key, and derives the unlocked PieceType set from
 * the purchase flag. Every method opens that file through getPrefs, and every writer commits
 * synchronously. resetPrefs clears the whole file, purchase flag included, the first time it runs
 * and whenever reset is true.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PurchaseStore {

	/**
	 * The only place that picks the store; changing it sends every read and write to a different
	 * preferences file.
	 */
	private static final Store DEFAULT_STORE = Store.GOOGLE_PLAY;

	public enum Store
	{
		GOOGLE_PLAY("google"),
		AMAZON("amazon");

		public final String storeKey;

		private Store(String key)
		{
			storeKey = key;
		}
	}




	/**
	 * When purchased, returns every PieceType value; otherwise only those marked initiallyUnlocked.
	 * A new set is built on each call.
	 */
	public static Set<PieceType> getAvailableProducts(Context context)
	{
		Set<PieceType> attrs;
		if(isPurchased(context))
		{
			attrs = new HashSet<PieceType>();
			for(PieceType attr : PieceType.values())
			{
				attrs.add(attr);
			}
		}
		else
		{
			attrs = getDefaultProducts();
		}

		return attrs;
	}


	/**
	 * Empty if no PieceType has initiallyUnlocked set.
	 */
	private static Set<PieceType> getDefaultProducts()
	{
		Set<PieceType> attrs = new HashSet<PieceType>();
		for(PieceType attr : PieceType.values())
		{
			if(attr.initiallyUnlocked)
			{
				attrs.add(attr);
			}
		}
		return attrs;
	}

	public static int getReviewShowCount(Context context)
	{

		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		// A missing key reads as 0.
		int count = prefs.getInt("nrOfReviewShowed",0);
		return count;

	}
	
	public static SharedPreferences getPrefs(Context context)
	{
	
		 // The file name is the store key followed by the preference_file_key string, so each
		 // store keeps a separate file.
		 return  context.getSharedPreferences(
				PurchaseStore.getDefaultStore().storeKey + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	public static Store getDefaultStore()
	{
		return DEFAULT_STORE;
	}

	public static boolean hasReviewed(Context context)
	{
		        SharedPreferences prefs = PurchaseStore.getPrefs(context);
	 			
	 			
	 			boolean val = prefs.getBoolean("hasreviewed",false);
		     	return val;
		    
	}
	

    public static void incrementTimesStarted(Context context) {
        SharedPreferences prefs = PurchaseStore.getPrefs(context);
        // Reads, adds one and commits; an unset counter starts at 0, so the first call stores 1.
        int timesStarted = prefs.getInt("nrOfTimesStarted",0);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nrOfTimesStarted",timesStarted + 1);
		editor.commit();
	}
	
	public static void incrementReviewShowCount(Context context) {
		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		// The same read-add-commit pattern, applied to the review-shown counter.
		int timesStarted = prefs.getInt("nrOfReviewShowed",0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("nrOfReviewShowed",timesStarted + 1);
		editor.commit();
	}	


	

	public static boolean isPurchased(Context context) {
		        SharedPreferences prefs = PurchaseStore.getPrefs(context);
	 			
	 			
	 			// A missing key reads as not purchased.
	 			boolean val = prefs.getBoolean("purchase",false);
		     	return val;
	}
	
	public static int getTimesStarted(Context context) {
        SharedPreferences prefs = PurchaseStore.getPrefs(context);
		
		
		int val = prefs.getInt("nrOfTimesStarted",0);
     	return val;
	}
	


	public static Date getPurchaseDate(Context context) {
		long datemillis = PurchaseStore.getPrefs(context).getLong("purchaseDate",0);
		// Zero doubles as missing: with no stored date, or a stored 0, the current time is
		// returned, so the result is never null.
		if (datemillis > 0) {
			return new Date(datemillis);
		} else {
			return new Date();
		}
	}



	public static void resetPrefs(Context context,boolean reset)
	{
		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		boolean hasSetDefault =  prefs.getBoolean("defaultValuesSet",false);
		// Runs on the first call, when the flag is missing, or on demand; after that the stored
		// flag prevents repeat clears unless reset is true.
		if(reset || !hasSetDefault)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();


		         // Android applies clear before the puts in the same commit, so the flag just
		         // written survives while every other key, including the purchase flag, is
		         // removed.
		         prefsEditor.clear();
			prefsEditor.putBoolean("defaultValuesSet",true);
			System.out.println("going in reset prefss");
			prefsEditor.commit();
			
		
		}
	}
	
	

	public static void setTutorial(Context context, boolean newVal) {
		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("tutorial",newVal);
        prefsEditor.commit();
	}
	
	public static void setHasReviewed(Context context, boolean newVal) {
		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("hasreviewed",newVal);
        prefsEditor.commit();
	}
	

	
	

	public static void setPurchased(Context context, boolean newVal, Date currentTime) {
		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
        // A repeat purchase keeps the first date, since the date is written only when absent;
        // passing false removes both keys, so a later purchase records a new date.
        if(newVal){
            prefsEditor.putBoolean("purchase",newVal);
            if(!prefs.contains("purchaseDate")){
            	prefsEditor.putLong("purchaseDate", currentTime.getTime());
            }
            
        }else{
           	prefsEditor.remove("purchase");
           	prefsEditor.remove("purchaseDate");
        }
        prefsEditor.commit(); 
	}




	public static boolean isTutorialEnabled(Context context) {
		SharedPreferences prefs = PurchaseStore.getPrefs(context);
		// Defaults to true, so the tutorial stays enabled until setTutorial stores false.
		return prefs.getBoolean("tutorial", true);
	}
	


}
