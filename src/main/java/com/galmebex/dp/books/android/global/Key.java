/*
 * Collects shared string constants for sort orders, customer and business ids, shelf layouts, sync
 * data kinds, publication types, reading formats and screen places, plus one helper that maps a
 * publication type code to its display label. The place names are the values GlobalVariable stores
 * as the current place.
 */
package com.galmebex.dp.books.android.global;

public class Key {
    public static final String orderSection = "OrderSection";
    public static final String orderTime = "OrderTime";
    public static final String orderAuthor = "OrderAuthor";

    public static final String CustomerName = "Example 書城";
    public static final String CustomerID = "Reading";

    public static final String strPackage = "month";
    public static final String strCustomer = "2C";
    public static final String strBusiness = "2B";

    /**
     * Several groups reuse the same letters, such as "b" for grid shelf, bookmark sync and book
     * type, so a value only has meaning within its own group.
     */
    public static final String shelfGrid = "b";
    public static final String shelfList = "m";

    public static final String syncRead = "s";
    public static final String syncLight = "p";
    public static final String syncLine = "l";
    public static final String syncNote = "n";
    public static final String syncMark = "b";

    public static final String typeBook = "b";
    public static final String typeMagazine = "m";
    public static final String typeNewspaper = "n";

    public static final String devicePDF = "udf";
    public static final String deviceEPUB = "epub";

    public static final String placeLogin = "Login";
    public static final String placeMain = "MainPage";
    public static final String placeBookstore = "Bookstore";
    public static final String placeShelf = "Shelf";
    public static final String placeBusinessList = "BusinessList";
    public static final String placePDF = "ReadingPDF";
    public static final String placeEPUB = "ReadingEPUB";

    /**
     * Lower-cases the code before matching, so "B" and "b" both give the book label; any other
     * code gives "", and the argument must not be null.
     */
    public static String getStringBookType(String bookType) {
        switch (bookType.toLowerCase()) {
        case Key.typeBook:
            return "書籍";
        case Key.typeMagazine:
            return "雜誌";
        case Key.typeNewspaper:
            return "報紙";
        }
        return "";
    }

}
