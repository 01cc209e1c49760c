/*
 * Groups a named, labelled set of Reading items with a short code, a date, a count and one
 * MeterState of settings. Items keep their insertion order. replaceLastItem swaps the newest
 * entry, or just appends when the list is empty. getLastItem reads the newest entry.
 */
package com.soldarix.device.protocol;

import java.util.ArrayList;
import java.util.Date;

public class Reading2{
    
    private String name = "";
    private String label = "";
    private short code;
    private Date date;
    private int count;
    private MeterState detail;
    private ArrayList<Reading> items = new ArrayList<Reading>(); 
    
    public Reading2(String name, String label){
        this.name = name;
        this.label = label;
    }
    
    public int getCount(){
        return this.count;
    }  

    public void setCount(int n){
        this.count = n;
    }      
    
    public void setDetail(MeterState d){
        this.detail = d;
    }     
    
    public void addItem(Reading item){
        this.items.add(item);
    }    
    
    public void setDate(Date date){
        this.date = date;
    }    
    
    public void setCode(short code){
        this.code = code;
    }    
    
    public String getName(){
        return this.name;
    }    
    
    /**
     * On an empty list nothing is removed and the item is simply added, so the list always has at
     * least one entry afterwards.
     */
    public void replaceLastItem(Reading item){
        int n = this.items.size();
        if (n>0){
            this.items.remove(n - 1);
        }
        this.items.add(item);
    }    
    
    public String getLabel(){
        return this.label;
    }    
    
    public short getCode(){
        return this.code;
    }
    
    public Date getDate(){
        return this.date;
    }    
    
    public MeterState getDetail(){
        return this.detail;
    }       
    
    /**
     * On an empty list this asks for index -1, which makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public Reading getLastItem(){
        return items.get(items.size()-1);
    }          
    
}
