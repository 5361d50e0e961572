/*
 * Plain holder for one vehicle's data: its codes, model, brand, VIN, name, icon, duration and
 * phones. A static check reports whether the car currently selected in MainActivity's list is
 * marked active.
 */
package com.obtera.ds.tytan;

import com.obtera.ds.tytangps.za.R;

import java.util.Vector;

public class Car {
    public Vector<PhoneOnDevice> phones;
    public String carCode="";
    public String carModel="";
    public String carBrand="";
    public String carVin="";
    public String displayName="";
    public int    selectedPhone=0;
    public int    iconIndex=R.drawable.aux_icon_1;
    public int    durationSeconds=0;
    public boolean active=false;
    public int level=100;
    public int bufferSize=512;
    
    /**
     * Returns false when the list is empty, the index is out of range, or the lookup throws;
     * otherwise it returns the selected car's flag.
     */
    public static boolean isActiveCar() {
        try {
            if (MainActivity.cars.size()>0)
                if (MainActivity.activeCarIndex>=0)
                    if (MainActivity.activeCarIndex<MainActivity.cars.size())
                        return MainActivity.cars.get(MainActivity.activeCarIndex).active;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Starts with an empty phone list, with the first phone selected.
     */
    Car() {
        phones=new Vector<PhoneOnDevice>();
        phones.clear();
        selectedPhone=0;
    }
}
