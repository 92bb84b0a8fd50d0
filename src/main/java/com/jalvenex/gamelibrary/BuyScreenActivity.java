package com.jalvenex.gamelibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvenex.gamelibrary.connection.controller.HttpTask;
import com.jalvenex.gamelibrary.connection.controller.MessageParser;
import com.jalvenex.gamelibrary.connection.model.BillingResponse;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.PayloadResponse;
import com.jalvenex.gamelibrary.connection.model.Product;
import com.jalvenex.gamelibrary.connection.model.ProductsListRequest;
import com.jalvenex.gamelibrary.connection.model.ProductsListResponse;
import com.jalvenex.gamelibrary.connection.model.PurchaseAction;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.billing.IabHelper;
import com.jalvenex.gamelibrary.util.billing.IabResult;
import com.jalvenex.gamelibrary.util.billing.Inventory;
import com.jalvenex.gamelibrary.util.billing.Purchase;
import com.jalvenex.gamelibrary.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An Activity that handles the purchasing codes with a dedicated button.
 */
public class BuyScreenActivity extends GameActivity implements HttpTask.OnTaskListener {

    private static final String TAG = "GameBuyScreen";
    
    /** The fragment that shows the available products. */
    private ProductsFragment productsFragment;

    /** The progress dialog displayed to the user. */
    private ProgressDialog progressDialog;

    /**
     * Product ids received from the server (except the free one), queried in the in-app billing inventory.
     */
    private List<String> moreSkus;

    /**
     * Button that saves a free purchase.
     */
    private Button tryButton;

    /** Some helper used for Json serialization or dynamic loading of message types. */
    private Gson gson;

    /** The last code received from the server, returned as result extra when finishing. */
    private String boughtCode;

    /**
     * Helper for the in-app billing API.
     */
    private IabHelper mHelper;

    /**
     * Request code. Used by in-app billing API.
     */
    static final int RC_REQUEST = 10001;

    /** The listener for the change of inventory in the Google IAB library. */
    private InventoryChangeListener inventoryChangeListener;

    /**
     * Flag to communicate between the inventory query listener and the task listener.
     * It is set while purchases found at startup are being consumed, so the activity is not finished then.
     */
    private boolean onStartConsume = false;

    /** The current inventory. */
    private Inventory inventory;

    /** Linked List containing consumable purchases */
    LinkedList<Purchase> consumablePurchases = new LinkedList<Purchase>();

    /* 
     * Using HashMap to be sure to only keep one item in the map for faster search
     * Key is product/sku id, value is Product instance
     * */
    private HashMap<String, Product> productDetails = new HashMap<String, Product>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_screen);

        // Get a reference to the fragment manager (allows to dynamically add
        // fragments and interact with them).
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Retrieve existing fragments from Android.
        this.productsFragment = (ProductsFragment) fragmentManager.findFragmentByTag("productsFragment");

        // Fragments are retrieved if the device rotated (configuration change),
        // ignore then this.
        if (this.productsFragment == null) {

            // Create the button fragment.
            this.productsFragment = new ProductsFragment();
            // The listener is only set when the fragment is created here; after a configuration
            // change the restored fragment is not registered again, so inventory updates reach it
            // only if something else sets it.
            setInventoryListener(productsFragment);

            // Create a new fragment transaction.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.disallowAddToBackStack();
            // Add the button fragment.
            fragmentTransaction.add(R.id.buttonLayout, this.productsFragment, "productsFragment");
            fragmentTransaction.commit();

        }

        this.progressDialog = new ProgressDialog(this);

        tryButton = (Button) findViewById(R.id.tryButton);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product id "free" is the same id the product list uses for the trial item,
                // which is shown through tryButton instead of being queried from billing.
                Purchase freePurchase =  new Purchase("free");
                savePurchase(freePurchase);
            }
        });

        // Builds Json serializer.
        gson = buildGson();

        /* 
         * base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
         * (that you got from the Google Play developer console). This is not your
         * developer public key, it's the *app-specific* public key.
         */
        // Gets application keys.
        String base64EncodedPublicKey = InfoHelper.getBase64EncodedPublicKey(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        // The helper is cleared to null in onDestroy; every async callback below checks for null
        // first, because results can arrive after the activity is gone.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    alert(getString(R.string.buyscreen_text_setup));
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get the products list.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The product list is requested only after billing setup succeeds, because the
                // response immediately queries the billing inventory for those ids.
                requestSkus();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Trigger connection to Google Play services.
        connectApiClient();
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK, even when no code was received; callers must check for
        // the "boughtCode" extra rather than the result code.
        Intent data = new Intent();
        // Add code as extra data (if one is available).
        if (boughtCode != null) {
            data.putExtra("boughtCode", boughtCode);
        }
        // Set transaction to be successful and return the data.
        setResult(RESULT_OK, data);

        super.finish();
    }

    /** Method used to get the current <tt>Inventory</tt>. */
    public Inventory getInventory() {
        return this.inventory;
    }

    /** Starts the purchase flow for the given product unless it is already owned. */
    public void onBuyCodeButtonClicked(final SkuDetails item) {

        Log.d(TAG, "Buy code button clicked.");

        // The inventory is only set after a successful inventory query, so a click before then
        // would find it null.
        if (inventory.hasPurchase(item.getSku())) {
            alert(getString(R.string.buyscreen_text_purchased));
        }
        else {
            Log.d(TAG, "Launching purchase flow for product.");
            // An empty developer payload is passed; the server-side save does not get a payload to
            // match against here.
            mHelper.launchPurchaseFlow(this, item.getSku(), RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    /**
     * Launches the purchase flow for the given product with the given developer payload.
     */
    @Deprecated
    public void startPurchase(String payload, String productID) {

        Log.d("Random generated Payload", ">>>>>" + payload);

        mHelper.launchPurchaseFlow(this, productID, RC_REQUEST, mPurchaseFinishedListener, payload);
    
    }
    
    @Override
    public void onTaskCompleted(GsonMessage result) {

        if (result instanceof PayloadResponse) {
            PayloadResponse response = (PayloadResponse) result;
            startPurchase(response.getPayload(), response.getProductId());
        }

        else if (result instanceof BillingResponse) {
            try {

                BillingResponse response = (BillingResponse) result;

                // A null code does not overwrite a code kept from an earlier response in the same
                // session.
                if (response.getCode() != null) {
                    this.boughtCode = response.getCode();
                }

                // A purchase with an order id is a real billing purchase and is consumed so it can
                // be bought again; the free purchase has no order id and finishes the activity at
                // once.
                if (response.getPurchase() != null && response.getPurchase().getOrderId() != null) {
                    mHelper.consumeAsync(response.getPurchase(), mConsumeFinishedListener);

                    // The activity only finishes or alerts once the queue of purchases found at
                    // startup is drained; each consume success saves the next one.
                    if (this.consumablePurchases.isEmpty()) {
                    // No more purchases to save; alert if no code was received
                        if (response.getCode() == null || response.getCode().isEmpty()) {
                            alert(getString(R.string.buyscreen_text_responsefailed));
                        }
                        else if (!onStartConsume) {
                            finish();
                        }
                        onStartConsume = false;
                    }
                } else {
                   finish();
                }

            } catch (Exception e) {
                // Any exception, including a failed consume call, is only logged, so the user sees
                // no message and the activity stays open.
                Log.e("Error", e.getMessage());
            }
        }

        else if (result instanceof ProductsListResponse) {
            ProductsListResponse response = (ProductsListResponse) result;
            moreSkus = new ArrayList<String>();

            ArrayList<Product> products = response.getProductsList();

            for (Product product : products) {

                // The free product is never added to the billing query; it only makes the trial
                // button and its text visible.
                if (product.getProductId().equals("free")) {
                    Button btnFree = (Button)findViewById(R.id.tryButton);
                    btnFree.setVisibility(View.VISIBLE);
                    TextView txtFree = (TextView)findViewById(R.id.freeDescTextView);
                    txtFree.setVisibility(View.VISIBLE);
                }
                else {
                    moreSkus.add(product.getProductId());
                    // A repeated product id overwrites the earlier details, but is still added
                    // twice to moreSkus.
                    productDetails.put(product.getProductId(), product);
                }
            }

            if (mHelper != null){
                progressDialog.setMessage(getString(R.string.buyscreen_text_productdetailstask));
                progressDialog.show();
                mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
            }

        }
    }

    @Override
    public void onTaskError(String msg) {
        // A failed save drops the rest of the startup queue, so the remaining owned purchases are
        // not saved until the next inventory query.
        if (!this.consumablePurchases.isEmpty()) {
            this.consumablePurchases.clear();
        }
        Toast.makeText(BuyScreenActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    // Listener that's called when we finish querying the items and subscriptions we own.
    // This is a great opportunity for showing the user what products he is allowed to buy.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventoryTemp) {
                    Log.d(TAG, "Query inventory finished.");

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        alert(getString(R.string.buyscreen_text_queryinv));
                        return;
                    }

                    // Save the current inventory.
                    inventory = inventoryTemp;

                    // Notifies listener.
                    if (inventoryChangeListener != null) {
                        inventoryChangeListener.onInventoryChanged(inventory, moreSkus, productDetails);
                    }

                    if (inventory != null) {
                        // add the purchases to consumable purchases list
                        for (String productId : moreSkus) {
                            if (inventory.hasPurchase(productId)) {
                                Log.d(TAG, "We have a item. adding to consume queue.");
                                consumablePurchases.add(inventory.getPurchase(productId));
                            }
                        }

                        if (!consumablePurchases.isEmpty()) {
                            // If consumablePurchases is not empty, do not finish the activity
                            // let's consume the first item
                            onStartConsume = true;
                            // Only the first owned purchase is saved now; the rest follow one by
                            // one from the consume callback, so only one save request runs at a
                            // time.
                            savePurchase(consumablePurchases.poll());
                        }
                    }

                    Log.d(TAG, "Query inventory was successful.");

                    for (String productId : moreSkus) {
                        // This uses inventoryTemp directly, which is non-null here only if the
                        // helper returns an inventory on success.
                        Log.d(TAG, "Inventory SkuDetails: "+inventoryTemp.getSkuDetails(productId));
                    }

                    Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                }
            };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                // A cancel by the user is the only failure that shows no alert.
                if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                    alert(getString(R.string.buyscreen_text_purchasefailed));
                }
                return;
            }

            savePurchase(purchase);
            Log.d(TAG, "Purchase successful.");

        }
    };

    /**
     * Sends the purchase to the server to be saved.
     */
    private void savePurchase(Purchase purchase) {

        PurchaseAction action;

        if (getApiClient() != null && getApiClient().isConnected()) {
            // Connected to Google Play, so we're using Google accounts.
            action = new PurchaseAction("save", getUserProfile().getId(), 
                            Games.getCurrentAccountName(getApiClient()), purchase);
        } else {
            // Not connected to Google Play.
            String email = null;

            // Use the last device account whose name is an email address.
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+

            Account[] accounts = AccountManager.get(BuyScreenActivity.this).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    // Retrieves email.
                    String possibleEmail = account.name;
                    email = possibleEmail;
                }
            }
            if(email != null) {
                // Without a Google Play connection the device id identifies the user, with the
                // last device account whose name matches an email address, or an empty string when
                // there is none.
                action = new PurchaseAction("save", getGameService().getPhoneDeviceId(), email, purchase);
            }
            else{
                action = new PurchaseAction("save", getGameService().getPhoneDeviceId(), "", purchase);
            }
        }

        new HttpTask(this, this, progressDialog, getString(R.string.buyscreen_text_purchasetask)) 
                                                 .execute(action);
    }

    /** Called when consumption is complete. */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                if (!consumablePurchases.isEmpty()) {
                    // The next queued purchase is saved before the consumed one is erased, so the
                    // following server response may arrive while the inventory still lists this
                    // sku.
                    savePurchase(consumablePurchases.poll());
                }

                Log.d(TAG, "End consumption flow.");

                inventory.erasePurchase(purchase.getSku()); // remove consumed sku from the inventory

                if (inventoryChangeListener != null) {
                    inventoryChangeListener.onInventoryChanged(inventory, moreSkus, productDetails);
                }
            }
            else {
                // A failed consume leaves the purchase owned; it is picked up again by the next
                // inventory query.
                alert(getString(R.string.buyscreen_text_consumefailed));
            }
        }
    };

    @Deprecated
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            Log.d(TAG, "MultiConsumption finished. Purchases: " + purchases + ", results: " + results);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Index 0 is skipped, so the first result is never checked and its purchase is never
            // saved.
            for (int i = 1; i < results.size(); i++) {
                if (!results.get(i).isSuccess()) {
                    alert(getString(R.string.buyscreen_text_consumefailed));
                    return;
                }

                Log.d(TAG, "Consumption successful. Provisioning.");

                // Only the first successful purchase is saved, because the flag is cleared right
                // after.
                if (onStartConsume) {
                    savePurchase(purchases.get(i));
                    onStartConsume = false;
                }
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    @Override
    protected void onGameServiceConnected(GameService gameService) {
        // Nothing to do here.
    }

    @Override
    protected void onGameServiceDisconnected(GameService gameService) {
        // Nothing to do here.
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Dispose releases the billing service binding; the helper is then set to null so
            // pending callbacks return early.
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Sets the current <tt>InventoryListener</tt> callback.<br>
     * Mainly used to send updated information to <tt>ProductsFragment</tt>.
     */
    public void setInventoryListener(InventoryChangeListener inventoryChangeListener) {
        this.inventoryChangeListener = inventoryChangeListener;
    }

    /** Interface used by other components to listen for inventory change. */
    public interface InventoryChangeListener {
        public void onInventoryChanged(Inventory inventory, List<String> moreSkus, HashMap<String, Product> productDetails);
    }

    @Deprecated
    public void updateUi(String message) {
        alert(message);
    }

    @Deprecated
    void complain(String message) {
        Log.e(TAG, "**** BillingTest Error: " + message);
        alert("Error: " + message);
    }

    // Handle activity responds. Note: this is used only after launching a purchase flow
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // After destroy, results for the purchase request code are ignored instead of being passed
        // on.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Builds a custom <tt>gson</tt> instance to deserialize <tt>MessageType</tt> with
     * the appropriate class.
     *
     * @return The custom <tt>gson</tt> deserializer.
     */
    @Deprecated
    public Gson buildGson() {

        // Create a custom deserializer for message.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Parser for message deserialization.
        MessageParser messageParser;
        // The trailing dot matters: the parser appends message type names to this prefix to load
        // the model classes.
        messageParser = new MessageParser("com.jalvenex.gamelibrary.connection.model.");
        gsonBuilder.registerTypeAdapter(GsonMessage.class, messageParser);
        // Return the gson serializer ready to use.
        return gsonBuilder.create();
    }

    @Deprecated
    public Gson getGson() {
        return this.gson;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {
        // Nothing to do here.
    }

    private void requestSkus() {
        ProductsListRequest action;
        if (getApiClient() != null && getApiClient().isConnected()) {
            // Connected to Google Play, so we're using Google accounts.
            action = new ProductsListRequest(getUserProfile().getId());
        } else {
            // Not connected to Google Play.
            action = new ProductsListRequest(getGameService().getPhoneDeviceId());
        }

        new HttpTask(this, this, progressDialog,
                getString(R.string.buyscreen_text_productstask))
                .execute(action);
    }

}
