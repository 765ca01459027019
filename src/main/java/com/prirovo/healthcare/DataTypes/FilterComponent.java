/*
 * Pairs a component id with a min and a max value; equality and hashing use the id alone.
 */
package com.prirovo.healthcare.DataTypes;

public class FilterComponent {
    int compenent_id;
    float min_value;
    float max_value;

    public FilterComponent(int compenent_id,float min_value, float max_value) {
        this.compenent_id = compenent_id;
        this.min_value = min_value;
        this.max_value = max_value;
    }

    /**
     * Two components with the same id are equal whatever their bounds, so adding one with new
     * bounds to a HashSet leaves the old entry in place; remove the old one first, or change it
     * through the setters.
     */
    public boolean equals(Object e){
        if(e instanceof FilterComponent){
            FilterComponent f = (FilterComponent)e;
            return this.compenent_id==f.compenent_id;
        }
        return false;
    }

    /**
     * Returns the id itself, which keeps it consistent with equals.
     */
    public int hashCode(){
        return compenent_id;
    }


    public int getCompenent_id() {
        return compenent_id;
    }

    public float getMax_value() {
        return max_value;
    }

    public float getMin_value() {
        return min_value;
    }

    public void setMax_value(float max_value) {
        this.max_value = max_value;
    }

    public void setMin_value(float min_value) {
        this.min_value = min_value;
    }

    public String toString(){
        return this.compenent_id +" - Min: "+this.min_value+", Max: "+this.max_value;
    }

}
