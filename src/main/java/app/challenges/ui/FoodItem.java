/*
 * Describes a food by name, code and amount, and derives a threshold from the code once, at
 * construction.
 */
package app.challenges.ui;

public class FoodItem {

    public String foodName;
    public int code;
    public int threshold;
    public int amount;

    public FoodItem(String foodName, int code, int amount) {
        this.foodName = foodName;
        this.code = code;
        // Must run after code is assigned; before that, code is 0 and the switch would always
        // yield 0.
        this.threshold = computeThreshold();
        this.amount = amount;
    }

    /**
     * Maps -11 to 75, -10 and -9 to 25, -12, -8 and -7 to 10, and any other code to 0.
     */
    private int computeThreshold() {
        switch (code) {
            case -11:
                return 75;
            case -10:
            case -9:
                return 25;
            case -12:
            case -8:
            case -7:
                return 10;
            default:
                return 0;
        }
    }

    public int getAmount() {
        return amount;
    }

    public int getCode() {
        return code;
    }

    public String getFoodName() {
        return foodName;
    }
}
