/*
 * Runs one in-app billing command for a Unity game inside a short-lived Activity, either a price
 * lookup or a purchase. ExecCMD stores the SKUs, extra data, public key and command in static
 * fields, then starts this activity. onCreate reads those fields, setting up the billing helper
 * first if needed. Price lookups send "sku=price=currency=realPrice;" entries back. Purchases
 * consume an owned copy of the SKU before launching the purchase flow. Outcomes go to Unity
 * through UnitySendMessage, followed by finish().
 */
package com.pelsaza.travialib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP extends Activity {
	
	/**
	 * Request code handed to launchPurchaseFlow. onActivityResult passes results to the helper,
	 * which recognizes this code.
	 */
	private final static int RC_PURCHASE = 1001;
	
	/**
	 * Values for mCMD. The dispatch in onCreate and in the setup callback ignores any other value,
	 * so nothing is sent back for it.
	 */
	public final static int CMD_REQUEST_ITEM_PRICE = 1;
	public final static int CMD_PURCHASE = 2;
	
    protected static final String TAG = "Travia_IAB";		
		
	private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) 
			{
				onItemPricesFailed(result.getMessage());
			}
			else
			{
				// Splits mSKU the same way as QueryItemPrices, so reply entries follow request
				// order. SKUs without details are skipped: for "a,b" where only "a" has details,
				// the reply is just "a=…;", and it is empty if none match.
				String[] array_sku = mSKU.split(",");
				String strResult = "";
				
				for(int i = 0;i < array_sku.length;i++)
				{
					SkuDetails vGPSku = inventory.getSkuDetails(array_sku[i]);
					if(vGPSku != null)
					{
						strResult += array_sku[i] + "=" + vGPSku.getPrice() + "=" + vGPSku.getCurrencyCode() + "=" + vGPSku.getRealPrice() + ";";
					}
				}
				UnityPlayer.UnitySendMessage( "TM_IAPPurchaseMGR", "ProductInfoCallback", strResult );
				onFinish();
			}
		}
	};
	
	private IabHelper.QueryInventoryFinishedListener mPurchaseQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// Consumes a pending purchase of the SKU first, otherwise starts the purchase flow
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) 
			{
				onPurchaseItemFailed(result.getMessage());
			}
			else
			{
				Purchase vGPurchase = inventory.getPurchase(mSKU);
				if(vGPurchase!=null)
				{
					// Consuming makes the SKU purchasable again. mConsumeFinishedListener then
					// launches the purchase flow.
					mHelper.consumeAsync(vGPurchase, mConsumeFinishedListener);
				}
				else
				{
					// mEXTRA is passed as the extra data string of the purchase.
					mHelper.launchPurchaseFlow(GoogleIAP.this, mSKU, "inapp", RC_PURCHASE, mPurchaseFinishedListener, mEXTRA);
				}
			}
		}
	};
	
	public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) 
			{
				// response code 1: user canceled
				if( result.getResponse() == 1)
				{
					onPurchaseItemCanceled(result.getMessage());
				}
				else
				{
					onPurchaseItemFailed(result.getMessage());
				}
			}
			else if (result.isSuccess()) 
			{
				try 
				{
					JSONObject vResult = null;
					
					// The reply is the purchase's original JSON with "response" and "message"
					// added. Without purchase info it holds only those two keys.
					if(info!=null)
					{
						vResult = new JSONObject(info.getOriginalJson());
					}
					else
					{
						vResult = new JSONObject();
					}
					
					vResult.put("response", result.getResponse());
					vResult.put("message", result.getMessage());
					
					String strResult = vResult.toString();
					UnityPlayer.UnitySendMessage( "TM_IAPPurchaseMGR", "PurchaseCallback", strResult );
					onFinish();		
				} 
				catch (JSONException e) 
				{
					// A JSON error becomes a purchase failure, so Unity still gets a reply and the
					// activity closes.
					e.printStackTrace();
					onPurchaseItemFailed(e.getMessage());
				}
		    }
		}
	};
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Called when consumption is complete
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            if (result.isSuccess()) 
            {
        		mHelper.launchPurchaseFlow(GoogleIAP.this, mSKU, "inapp", RC_PURCHASE, mPurchaseFinishedListener, mEXTRA);        	
            } 
            else 
            {
	       		onPurchaseItemFailed(result.getMessage());
            	
            }
        }
    };	
	
	/**
	 * Static because ExecCMD sets these before any instance exists, and the new instance reads
	 * them in onCreate. mHelper is null until setup runs. onDestroy disposes and clears it, so the
	 * next launch sets it up again.
	 */
	private static Activity mainActivity = null;
	private static String mPUBLIC_KEY;
	static IabHelper mHelper;	
	private static int mCMD;
	private static String mSKU;
	private static String mEXTRA;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		// On a fresh helper the command runs only after asynchronous setup succeeds. A surviving
		// helper lets the command run at once.
		if(mHelper==null)
		{
			InitGooglePlayIAP();
		}
		else
		{
			
			switch(mCMD)
			{
			case CMD_REQUEST_ITEM_PRICE:
				QueryItemPrices();
				break;
			case CMD_PURCHASE:
				PurchaseItem();
				break;
			}
		}
	}
 
	@Override
	public void onDestroy(){
		super.onDestroy();
		 if(mHelper!=null)
		 {
			 mHelper.dispose();
			 mHelper = null;
	     }
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	private void onFinish() {
		finish();
	}
	
	/**
	 * SKU is comma-separated for price queries and a single SKU for purchases. KEY is read only
	 * when a new helper is created.
	 */
	public static void ExecCMD(String SKU, String EXTRA, String KEY, int CMD) {
		mainActivity = UnityPlayer.currentActivity;

		mSKU = SKU;
		mEXTRA = EXTRA;
		mCMD = CMD;
		mPUBLIC_KEY = KEY;
		
		Intent vIntent = new Intent(mainActivity, GoogleIAP.class);
		mainActivity.startActivity(vIntent);
	}

	
	public void InitGooglePlayIAP()
	{
		String base64EncodedPublicKey  = mPUBLIC_KEY;
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) {
		      if (!result.isSuccess()) 
		      {
		    	  
				   onItemPricesFailed(result.getMessage());
		      }
		      else 
		      {
		          // The helper can be disposed by onDestroy while setup is still pending.
		          if (mHelper == null)
		          {
					   onItemPricesFailed(result.getMessage());
		          }
			      else
			      {
						switch(mCMD)
						{
						case CMD_REQUEST_ITEM_PRICE:
							QueryItemPrices();
							break;
						case CMD_PURCHASE:
							PurchaseItem();
							break;
						}
			      }     
		      }
		   }
		});
	}
	
	public void QueryItemPrices()
	{
		// Entries are not trimmed, so spaces around commas stay in the SKU names.
		String[] array_sku = mSKU.split(",");
		
		List<String> list_sku = new ArrayList<String>();		
		
		for(int i = 0;i < array_sku.length;i++)
		{
			list_sku.add(array_sku[i]);
		}
		// true asks for SKU details as well as owned purchases.
		mHelper.queryInventoryAsync(true, list_sku, mQueryFinishedListener);
	}	
	
	public void PurchaseItem()
	{
		List<String> list_sku = new ArrayList<String>();		
		
		list_sku.add(mSKU);

		// Details are not needed here, only whether mSKU is already owned.
		mHelper.queryInventoryAsync(false, list_sku, mPurchaseQueryFinishedListener);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns false for results it does not handle, and those go to the default
		// Activity handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Each reporter sends its message to a different method of the Unity object and then finishes
	 * this activity.
	 */
	public void onItemPricesFailed(String strMessage) {
		UnityPlayer.UnitySendMessage( "TM_IAPPurchaseMGR", "ProductInfoCallbackFailed", strMessage );
		onFinish();
	}
	
	public void onPurchaseItemCanceled(String strMessage) {
		UnityPlayer.UnitySendMessage( "TM_IAPPurchaseMGR", "PurchaseCallbackCanceled", strMessage );
		onFinish();
	}
	
	public void onPurchaseItemFailed(String strMessage) {
		UnityPlayer.UnitySendMessage( "TM_IAPPurchaseMGR", "PurchaseCallbackFailed", strMessage );
		onFinish();
	}
}
