/*
 * Holds a response status and raw body text, and once setCategories receives parsed categories it
 * indexes them and their customers for lookup. setCategories fills a category list, a
 * name-to-category map, a flat customer list and two customer maps, one keyed by name and one by
 * UID. The query methods only read these collections, so they return false, empty lists or null
 * until setCategories has run. The constructor keeps status and input; msg is not stored.
 */
package com.galmebex.dp.books.android.net.model;

import com.galmebex.dp.books.android.variable.CategoryData;
import com.galmebex.dp.books.android.variable.CustomerData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Model Class for RequestBusinesslist
 */
public class RequestBusinesslistModel {

    private String status = "";
    private String data = "";
    private ArrayList<CategoryData> categoriesList = new ArrayList<CategoryData>();
    private HashMap<String,CategoryData> categoriesMap= new HashMap<String, CategoryData>();
    private ArrayList<CustomerData> customerList = new ArrayList<CustomerData>();
    private HashMap<String,CustomerData> customerMap= new HashMap<String, CustomerData>();
    private HashMap<String,CustomerData> customerIdMap= new HashMap<String, CustomerData>();

    /**
     * Class Constructor
     * @param status  Http protocol status
     * @param msg  HTTP Status Text Describe
     * @param input  Customerlist JSON
     */
    public RequestBusinesslistModel(String status,String msg,String input) {
        this.status = status;
        data = input;
    }

    /**
     * Get categories data string.
     * @return
     */
    public String getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Always reports success, regardless of the status.
     * @return boolean
     */
    public boolean isSuccess() {
        return true;
    }

    /**
     * Replaces categoriesList with the given list but appends to the customer list and maps, so a
     * second call adds its customers to those already indexed. In the maps, a later customer with
     * the same name or UID overwrites the earlier one, while customerList keeps both entries.
     */
    public void setCategories(ArrayList<CategoryData> input){
        categoriesList=input;
        for (int i=0;i<input.size();i++){
            CategoryData data=input.get(i);

            categoriesMap.put(data.getName(), data);
            for(int x=0;x<data.getCustomers().size();x++){
                CustomerData customerData=data.getCustomers().get(x);
                customerList.add(customerData);
                customerMap.put(customerData.getName(),customerData );
                customerIdMap.put(customerData.getUID(), customerData);
            }

        }
    }

    public String toString() {
        return categoriesList.toString();
    }

    public ArrayList<CategoryData> getCategories(){

        return  categoriesList;
    }

    /**
     * True when str contains any category name as a substring. For example, categories "Books" and
     * "Music" with str "Music shop" give true. An empty category list gives false.
     */
    public boolean isCategory(String str){
        boolean b=false;
        for(int i=0;i<categoriesList.size();i++){
            if(str.contains(categoriesList.get(i).getName())){
                b=true;
                break;
            }else{
                b=false;
            }
        }
        return b;
    }

    public CategoryData getCategory(String cateID){
        return categoriesMap.get(cateID);
    }


    /**
     * Case-sensitive substring match over customer names, in the order setCategories added them;
     * an empty str matches every customer.
     */
    public ArrayList<CustomerData> searchData(String str) {
        ArrayList<CustomerData> cateData= new ArrayList<CustomerData>();
        for(int i=0;i<customerList.size();i++){
            String cateName= customerList.get(i).getName();
            if(cateName.contains(str)){
                cateData.add(customerList.get(i));
            }
        }
        return cateData;
    }

    public CustomerData getCustomerName(String name){
        return customerMap.get(name);
    }

    public CustomerData getCustomerID(String uid){
        return customerIdMap.get(uid);
    }

}
