/*
 * One creator class serves many saved-state types, chosen by the int type given at construction.
 * Each type value maps to one class in createFromParcel and to an array of that same class in
 * newArray. The two createFromParcel overloads hold the same mapping and differ only in passing
 * the caller's class loader or null. Adding a type means adding a matching case to all three
 * switches.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;

import behavior.SavedStateV;

import graphics.ParcelableDrawableState;

import holder.ParcelableStateHolder;

import item.ParcelableItem;

import layout.ParcelableDefaultState;

import parcel.ParcelState;

import androidx.customview.view.AbsSavedState;

import widget.ParcelableState;
import widget.ParcelableSavedState;

/**
 * @noinspection rawtypes
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator{
    /**
     * Selects the target class: 0 to 8 map to fixed classes, and any other value, negative
     * included, falls to ParcelableDefaultState.
     */
    public final int type;

    public SavedStateCreator(int type){
        this.type = type;
    }


    /**
     * Used when a class loader is available, as the ClassLoaderCreator interface lets the platform
     * pass one; the loader is handed to each constructor unchanged.
     */
    public final Object createFromParcel(Parcel source, ClassLoader loader){
        switch(type){
            case 0:{
                return new SideSheetSavedState(source, loader);
            }
            case 1:{
                return new ParcelState(source, loader);
            }
            case 2:{
                return new ParcelableState(source, loader);
            }
            case 3:{
                return new ParcelableSavedState(source, loader);
            }
            case 4:{
                return new ParcelableStateHolder(source, loader);
            }
            case 5:{
                return new ParcelableItem(source, loader);
            }
            // The parcel holds only a parent state, which must be null. The shared
            // AbsSavedState.EMPTY_STATE is returned instead of a new object, and a non-null parent
            // throws IllegalStateException.
            case 6:{
                Parcelable superState = source.readParcelable(loader);
                if(superState != null){
                    throw new IllegalStateException("superState must be null");
                }
                return AbsSavedState.EMPTY_STATE;
            }
            case 7:{
                return new SavedStateV(source, loader);
            }
            case 8:{
                return new ParcelableDrawableState(source, loader);
            }
            default:{
                return new ParcelableDefaultState(source, loader);
            }
        }
    }

    /**
     * Must mirror createFromParcel's mapping so an array built for a type can hold the objects
     * made for it; type 6 yields AbsSavedState[] since EMPTY_STATE is of that type.
     */
    public final Object[] newArray(int size){
        switch(type){
            case 0:{
                return new SideSheetSavedState[size];
            }
            case 1:{
                return new ParcelState[size];
            }
            case 2:{
                return new ParcelableState[size];
            }
            case 3:{
                return new ParcelableSavedState[size];
            }
            case 4:{
                return new ParcelableStateHolder[size];
            }
            case 5:{
                return new ParcelableItem[size];
            }
            case 6:{
                return new AbsSavedState[size];
            }
            case 7:{
                return new SavedStateV[size];
            }
            case 8:{
                return new ParcelableDrawableState[size];
            }
            default:{
                return new ParcelableDefaultState[size];
            }
        }
    }

    /**
     * Same mapping as the overload above, with null passed as the class loader to every
     * constructor and to readParcelable.
     */
    public final Object createFromParcel(Parcel source){
        switch(type){
            case 0:{
               return new SideSheetSavedState(source, null);
            }
            case 1:{
                return new ParcelState(source,null);
            }
            case 2:{
                return new ParcelableState(source, null);
            }
            case 3:{
                return new ParcelableSavedState(source, null);
            }
            case 4:{
                return new ParcelableStateHolder(source, null);
            }
            case 5:{
                return new ParcelableItem(source, null);
            }
            case 6:{
                Parcelable superState = source.readParcelable(null);
                if(superState != null){
                    throw new IllegalStateException("superState must be null");
                }
                return AbsSavedState.EMPTY_STATE;
            }
            case 7:{
                return new SavedStateV(source, null);
            }
            case 8:{
                return new ParcelableDrawableState(source, null);
            }
            default:{
                return new ParcelableDefaultState(source, null);
            }
        }
    }
}
