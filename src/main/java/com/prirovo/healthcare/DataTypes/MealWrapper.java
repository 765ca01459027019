/*
 * Holds one meal in memory while it is viewed or edited. It takes identity and labels from a Meal,
 * times and photos from a MealLog, and adds a list of content items and flags for upload and edit
 * state. getMeal and getMealLog split it back into new Meal and MealLog objects. setUid,
 * setMealCreatedOn, getMealContents, addUniqueMealContent, sorting and clone cast every item to
 * MealContent. It implements SuggestionItem, identified by created_on, so a whole meal can appear
 * in suggestion lists. It also implements Parcelable and writes its fields and the list in a fixed
 * order.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.chart.NutritionCalculator;

import app.data.SuggestionItem;

import app.ui2.HostActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MealWrapper implements SuggestionItem, Parcelable, Cloneable {
    public int uid;
    public long created_on, consumed_on, logged_on;
    public String label, sub_label, photo, thumbnail;

    public boolean is_uploaded;
    public boolean is_new_meal;
    public boolean is_title_changed;

    /**
     * Live list, also returned by getContents; any item that is not a MealContent makes the
     * casting methods throw ClassCastException.
     */
    public List<SuggestionItem> contents;

    /**
     * Reads only uid, meal_created_on and labels from meal and only times and photos from m_log;
     * contents is stored by reference, so later changes to that list show here.
     */
    public MealWrapper(Meal meal, MealLog m_log, List<SuggestionItem> contents, boolean is_uploaded, boolean is_new_meal) {

        this.uid = meal.uid;
        this.created_on = meal.meal_created_on;
        this.label = meal.label;
        this.sub_label = meal.sub_label;

        this.consumed_on = m_log.consumed_on;
        this.logged_on = m_log.logged_on;
        this.photo = m_log.photo;
        this.thumbnail = m_log.thumbnail;

        this.contents = contents;
        this.is_uploaded = is_uploaded;
        this.is_new_meal = is_new_meal;
    }

    /**
     * Starts an empty new meal: created, consumed and logged all equal currentTime, with no label,
     * photo or contents, not uploaded and flagged as new.
     */
    public MealWrapper(int uid, long currentTime) {
        this(new Meal(uid, currentTime, null, null),
                new MealLog(uid, currentTime, currentTime, currentTime, null, null),
                new ArrayList<SuggestionItem>(),
                false, true);

    }

    /**
     * Matches on getId only, so a food is found whatever its amount or unit; an empty list gives
     * false.
     */
    public boolean hasComponent(SuggestionItem item_to_find) {
        for (SuggestionItem item : contents) {
            if (item.getId() == item_to_find.getId()) {
                return true;
            }
        }
        return false;
    }

    public void addComponent(SuggestionItem i) {
        this.contents.add(i);
    }

    public SuggestionItem getSelectedComponent(int selected) {
        return this.contents.get(selected);
    }

    public int numComponents() {
        return contents.size();
    }

    public Meal getMeal() {
        return new Meal(uid, created_on, label, sub_label);
    }

    public MealLog getMealLog() {
        // The MealLog built here carries no label.
        return new MealLog(uid, consumed_on, logged_on, created_on, photo, thumbnail);
    }

    /**
     * New list, same MealContent objects: reordering it is harmless here, but changing an item
     * changes this meal.
     */
    public List<MealContent> getMealContents() {
        List<MealContent> contents = new ArrayList<>();
        for (SuggestionItem x : this.contents) {
            contents.add((MealContent) x);
        }
        return contents;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    @Override
    public String getSuggestionSubLabel() {
        return sub_label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubLabel(String sub_label) {
        this.sub_label = sub_label;
    }

    public String getSubLabel(){
        return sub_label;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
    }

    public List<SuggestionItem> getContents() {
        return contents;
    }

    public void setUploaded(boolean is_uploaded) {
        this.is_uploaded = is_uploaded;
    }

    public boolean isUploaded() {
        return is_uploaded;
    }

    /**
     * Also rewrites uid on every content item so the contents keep the wrapper's uid.
     */
    public void setUid(int uid) {
        this.uid = uid;
        for (SuggestionItem item : contents) {
            ((MealContent) item).uid = uid;
        }
    }

    @Override
    public long getId() {
        return created_on;
    }

    public void setTitleChanged(boolean is_title_changed) {
        this.is_title_changed = is_title_changed;
    }

    public long getMealCreatedOn() {
        return created_on;
    }

    public void setMealCreatedOn(long meal_created_on) {
        // Moves every content item to the new meal_created_on, keeping each linked to the meal's
        // new id.
        for (SuggestionItem item : contents) {
            ((MealContent) item).meal_created_on = meal_created_on;
        }
        this.created_on = meal_created_on;
    }

    public long getMealConsumedOn() {
        return consumed_on;
    }

    public void setMealConsumedOn(long meal_consumed_on) {
        this.consumed_on = meal_consumed_on;
    }

    public long getLoggedOn() {
        return logged_on;
    }

    public void setLoggedOn(long logged_on) {
        this.logged_on = logged_on;
    }

    public boolean isNewMeal() {
        return is_new_meal;
    }

    public void setIsNewMeal(boolean is_new_meal) {
        this.is_new_meal = is_new_meal;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't affect this wrapper,
     * though the items are shared.
     */
    public void setMealContents(List<MealContent> contents) {
        this.contents = new ArrayList<>(contents);
    }

    /**
     * Merges by fid, custom_food_created_on and units_id: on a match the existing item's amount
     * grows in place, so 100 plus 50 in the same unit gives one item of 150. The same food in
     * another unit is appended as a new item. Because the stored object itself changes, anyone
     * else holding it sees the new amount.
     */
    public void addUniqueMealContent(MealContent content) {
        for (int i = 0; i < contents.size(); i++) {
            MealContent c = (MealContent) contents.get(i);
            if (content.fid == c.fid && content.custom_food_created_on == c.custom_food_created_on && content.units_id == c.units_id) {
                c.amount += content.amount;
                contents.set(i, c);
                return;
            }
        }
        contents.add(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void sortContentsDescendingByFodmaps(HostActivity callerActivity) {
        // Highest NutritionCalculator score first; both items are scored again on every comparison
        // with a new calculator, and equal scores keep their prior order because Collections.sort
        // is stable.
        Collections.sort(contents,
                (item1, item2) -> {
                    Float item1Score = new NutritionCalculator().scoreMealContent((MealContent) item1, callerActivity);
                    Float item2Score = new NutritionCalculator().scoreMealContent((MealContent) item2, callerActivity);

                    if (item1Score > item2Score) {
                        return -1;
                    } else if (item1Score < item2Score) {
                        return 1;
                    } else {
                        return 0;
                    }
                });
    }

    @Override
    public boolean getIsMeal() {
        return true;
    }

    /**
     * A whole meal has no single amount; getTimesLogged below likewise reports 0.
     */
    public float getAmount() {
        return 0;
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }

    // Parcelling part
    protected MealWrapper(Parcel in) {
        uid = in.readInt();
        created_on = in.readLong();
        label = in.readString();
        sub_label = in.readString();
        consumed_on = in.readLong();
        logged_on = in.readLong();
        photo = in.readString();
        thumbnail = in.readString();
        contents = new ArrayList<>();
        in.readList(contents, SuggestionItem.class.getClassLoader());
        is_uploaded = in.readByte() != 0;
        is_new_meal = in.readByte() != 0;
        is_title_changed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeLong(created_on);
        dest.writeString(label);
        dest.writeString(sub_label);
        dest.writeLong(consumed_on);
        dest.writeLong(logged_on);
        dest.writeString(photo);
        dest.writeString(thumbnail);
        // Each item must be writable to a Parcel; MealContent is Parcelable.
        dest.writeList(contents);
        dest.writeByte((byte) (is_uploaded ? 1 : 0));
        dest.writeByte((byte) (is_new_meal ? 1 : 0));
        dest.writeByte((byte) (is_title_changed ? 1 : 0));
    }

    public static final Creator<MealWrapper> CREATOR = new Creator<MealWrapper>() {
        @Override
        public MealWrapper createFromParcel(Parcel in) {
            return new MealWrapper(in);
        }

        @Override
        public MealWrapper[] newArray(int size) {
            return new MealWrapper[size];
        }
    };

    @Override
    public MealWrapper clone() {
        Meal meal = new Meal(uid, created_on, label, sub_label);
        MealLog m_log = new MealLog(uid, consumed_on, logged_on, created_on, photo, thumbnail);
        List<SuggestionItem> newMealContents = new ArrayList<>();
        for (SuggestionItem item : contents) {
            MealContent content = (MealContent) item;
            newMealContents.add(new MealContent(content));
        }
        return new MealWrapper(meal, m_log, newMealContents, false, true);
    }
}
