package com.beldeza.GoogleInApp;

/**
 * A product offered in the store: its SKU and its price, which starts as given and is refreshed
 * from the billing service's details.
 */
public class Item {
    private final String mId;
    private String mPrice;

    /**
     * @param title     not shown anywhere
     * @param purchased not read anywhere; AmemApp.subscription holds the state
     */
    public Item(String id, String title, String price, boolean purchased) {
        mId = id;
        mPrice = price;
    }

    public String getId() {
        return mId;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }
}
