package com.prirovo.healthcare.DataTypes;

import android.os.Parcelable;

//marker interface to denote that this is a response from food prediction process
public interface PredictionResponse extends Parcelable {}
