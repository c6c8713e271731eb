/*
 * Turns the server's XML replies into the app's data models. One eagerly created instance is
 * shared through getApiParser() and getInstance(). Each method first calls the inherited parseXml,
 * then reads status and message with XPath relative to data. It then walks child elements with
 * XmlUtil to build the models. Several methods copy the raw reply, and sometimes the built list,
 * into GlobalVariable. The shelf and license parsers do more work: the shelf parser groups books
 * into ordered sections, and the license parser decodes its input before parsing.
 */
package com.galmebex.dp.books.android.net;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.net.model.RequestBusinesslistModel;
import com.galmebex.dp.books.android.net.model.RequestModel;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.CategoryData;
import com.galmebex.dp.books.android.variable.CustomerData;
import com.galmebex.dp.books.android.variable.DeviceData;
import com.galmebex.dp.books.android.variable.LicenseData;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.android.variable.ProjectData;
import com.galmebex.dp.books.android.variable.RequestDeviceData;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.android.variable.ShelfData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ApiResponseParser extends XmlResponseParser {
    /**
     * Created when the class loads; because the constructor is private, the class never makes
     * another instance, so every caller shares this parser and its XPath fields.
     */
    private static ApiResponseParser ourInstance = new ApiResponseParser();

    /**
     * Returns the same instance as getApiParser(), typed as the base parser for callers that only
     * need the generic API.
     */
    public static XmlResponseParser getInstance() {
        return getApiParser();
    }

    private ApiResponseParser() {
    }

    public static ApiResponseParser getApiParser() {
        return ourInstance;
    }

    /**
     * 解析回傳的字串
     */
    public RequestModel parseResult(String str) {
        // Placeholder result with status "000" and "ERROR"; it is returned as is only when
        // compiling or evaluating an XPath expression throws.
        RequestModel model = new RequestModel("000", "ERROR");
        Document doc = parseXml(str);
        try {
            // Both values are the text of data/status and data/message; evaluate returns an empty
            // string when a node is missing, so the model can hold empty strings.
            String status = xpath.compile(XPATH_STATUS).evaluate(doc);
            String msg = xpath.compile(XPATH_MESSAGE).evaluate(doc);
            model = new RequestModel(status, msg);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns null only when the XML cannot be parsed. Otherwise it builds one CategoryData per
     * data/btype element, each holding its customer elements, and the model also keeps the raw
     * reply string.
     */
    public RequestBusinesslistModel parseBusinessListingResponseLegacy(GlobalVariable global, String str) {
        // 解析XML
        Document doc = parseXml(str);
        if (doc == null) {
            return null;
        }
        RequestBusinesslistModel businesslistModel = null;
        try {
            String status = xpath.compile(XPATH_STATUS).evaluate(doc);
            String msg = xpath.compile(XPATH_MESSAGE).evaluate(doc);
            businesslistModel = new RequestBusinesslistModel(status, msg, str);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        // 先抓取所有的類別
        ArrayList<CategoryData> list = new ArrayList<>();
        // 選取symbols中的btype
        Node data = XmlUtil.getChildNodeByName(doc, "data");
        // The btype elements are read in document order, so the categories list keeps the server's
        // order.
        List<Node> categories = XmlUtil.getChildrenByName(data, "btype");

        for (Node mCategory : categories) {
            //取得Category名字
            String categoryname = XmlUtil.getNodeAttribute(mCategory, "name");
            //建立自訂的Category模型
            CategoryData myCategory = new CategoryData(categoryname);

            // 抓出每個Category底下的所有圖書館和資料
            ArrayList<CustomerData> clist = new ArrayList<>();
            // 使用Customer表示圖書館
            List<Node> customers = XmlUtil.getChildrenByName(mCategory, "customer");
            for (Node customer : customers) {
                String customerUID = XmlUtil.getSubNodeValue(customer, "u_id");
                String customername = XmlUtil.getSubNodeValue(customer, "name");
                String isopen = XmlUtil.getSubNodeValue(customer, "isopen");

                //建立圖書館樣板
                CustomerData customerData = new CustomerData(customerUID, customername, isopen);

                clist.add(customerData);

                // The same clist is handed to the category on every pass, so after the loop it
                // holds all of that category's customers. A btype with no customer elements never
                // has setCustomers called.
                myCategory.setCustomers(clist);
            }

            list.add(myCategory);
        }

        businesslistModel.setCategories(list);
        return businesslistModel;
    }

    /**
     * Builds the package list for the no-login view. The raw reply is cached only when status
     * equals SUCCESS_CODE, but the parsed list is stored on global whatever the status. Each
     * package also starts a background download of its picture.
     */
    public ArrayList<PackageData> parseNoLoginPackageFromAPI(final GlobalVariable global, String input) {
        ArrayList<PackageData> list = new ArrayList<>();
        Document doc = parseXml(input);
        if (doc == null)
            return list;
        try {
            String status = xpath.compile(XPATH_STATUS).evaluate(doc);
            // status is never null here because XPath evaluate returns a string, so equals is
            // called directly.
            if (status.equals(SUCCESS_CODE)) {
                global.setNoLoginPackageListData(input);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        Node data = XmlUtil.getChildNodeByName(doc, "data");
        List<Node> packageNodes = XmlUtil.getChildrenByName(data, "package");
        for (Node packageNode : packageNodes) {
            String name = XmlUtil.getSubNodeValue(packageNode, "name");
            final String pag_id = XmlUtil.getSubNodeValue(packageNode, "pag_id");
            final String pag_pic = XmlUtil.getSubNodeValue(packageNode, "pag_pic");
            String right = XmlUtil.getSubNodeValue(packageNode, "right");

            // One thread per package converts the pag_pic URL to base64 and saves it keyed by that
            // URL. The method returns without waiting, so callers may see the list before the
            // images are cached.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String base64 = PublicFunc
                            .convertURLtoBase64(pag_pic);
                    if (base64 != null) {
                        // A null conversion result is not saved, so a failed download leaves no
                        // entry for that URL.
                        global.saveBase64(pag_pic, base64);
                    }
                }

            }).start();

            PackageData pPackage = new PackageData(name, pag_id, pag_pic, right);

            list.add(pPackage);
        }
        // Runs even when status was not 200 or the document had no data element; in that case an
        // empty list may replace the stored one.
        global.setNoLoginPackageList(list);
        return list;
    }

    /**
     * Same steps as parseNoLoginPackageFromAPI without the picture prefetch. It writes to the
     * logged-in package fields of global instead.
     */
    public ArrayList<PackageData> parsePackageFromAPI(GlobalVariable global, String input) {
        ArrayList<PackageData> list = new ArrayList<>();
        Document doc = parseXml(input);
        if (doc == null) {
            return list;
        }
        try {
            String status = xpath.compile(XPATH_STATUS).evaluate(doc);
            if (status.equals(SUCCESS_CODE)) {
                global.setPackageListData(input);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        Node data = XmlUtil.getChildNodeByName(doc, "data");
        List<Node> packageNodes = XmlUtil.getChildrenByName(data, "package");
        for (Node packageNode : packageNodes) {
            String name = XmlUtil.getSubNodeValue(packageNode, "name");
            String pag_id = XmlUtil.getSubNodeValue(packageNode, "pag_id");
            String pag_pic = XmlUtil.getSubNodeValue(packageNode, "pag_pic");
            String right = XmlUtil.getSubNodeValue(packageNode, "right");
            PackageData pPackage = new PackageData(name, pag_id, pag_pic, right);

            list.add(pPackage);
        }
        global.setPackageList(list);
        return list;
    }

    /**
     * Parses purchase orders into ProjectData in document order. Only the raw reply is cached on
     * success, and the list is returned without being stored on global.
     */
    public ArrayList<ProjectData> parseProjectFromBought(GlobalVariable global, String input) {
        ArrayList<ProjectData> projectDatas = new ArrayList<>();
        Document doc = parseXml(input);
        if (doc == null) {
            return projectDatas;
        }
        try {
            String status = xpath.compile(XPATH_STATUS).evaluate(doc);
            if (status.equals(SUCCESS_CODE)) {
                global.setBoughtList(input);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        Node data = XmlUtil.getChildNodeByName(doc, "data");
        List<Node> orders = XmlUtil.getChildrenByName(data, "order");
        for (Node order : orders) {
            String product_name = XmlUtil.getSubNodeValue(order, "product_name");
            String create_date = XmlUtil.getSubNodeValue(order, "create_date");
            String start_date = XmlUtil.getSubNodeValue(order, "start_date");
            String end_date = XmlUtil.getSubNodeValue(order, "end_date");
            String price = XmlUtil.getSubNodeValue(order, "price");
            String is_active = XmlUtil.getSubNodeValue(order, "is_active");
            ProjectData projectData = new ProjectData(product_name, create_date, start_date, end_date, price, is_active);

            projectDatas.add(projectData);
        }
        return projectDatas;
    }

    /**
     * The regex matches a final space and the non-space run after it. For example, "Science
     * Monthly No.12" becomes "Science Monthly", while a one-word title is unchanged.
     */
    private String normalizeJournalTitle(String journalTitle) {
        return journalTitle.replaceAll("[ ][^ ]*$", ""); // Remove last word
    }

    /**
     * Keeps the part after the dash only when there is exactly one dash. For example, "01-Novel"
     * becomes "Novel", while "Novel" and "a-b-c" are returned unchanged.
     */
    private String normalizeShelfCategory(String catname) {
        String[] segments = catname.split("-");
        return segments.length == 2 ? segments[1] : catname;
    }

    /**
     * Response status that counts as success in every method below; it is compared as a string.
     */
    private String SUCCESS_CODE = "200";
    /**
     * The leading // lets these expressions match a data/status pair anywhere in the document, not
     * only at the root.
     */
    private String XPATH_STATUS = "//data/status/text()";
    private String XPATH_MESSAGE = "//data/message/text()";

    /**
     * 用於解析書櫃api回傳的字串
     * XmlUtil底下做的是Xml的解析
     *
     * @param type 圖書種類
     * @return Shelf就是書架，裡面會有相同的ca_name,type,date集合
     */
    public ShelfData parseShelfResponseShelf(String str, String type) {
        // One time section lists every book in document order. Three groupings by category, author
        // and title are also built; each uses a HashMap for lookup plus a key list that remembers
        // first-seen order, which HashMap alone does not keep.
        ShelfData shelfData = new ShelfData();
        // 時間排序
        SectionData sectionTime = new SectionData("\u7167\u6642\u9593\u6392");

        HashMap<String, SectionData> typeMaps = new HashMap<>();
        ArrayList<String> typeKey = new ArrayList<>();
        ArrayList<SectionData> typeSections = new ArrayList<>();

        // 作者排序
        HashMap<String, SectionData> authorMaps = new HashMap<>();
        ArrayList<String> authorKey = new ArrayList<>();
        ArrayList<SectionData> authorSections = new ArrayList<>();

        // title排序
        HashMap<String, SectionData> titleMaps = new HashMap<>();
        ArrayList<String> titleKey = new ArrayList<>();
        ArrayList<SectionData> titleSections = new ArrayList<>();

        // 解析XML
        Document doc = parseXml(str);
        // An unparsable reply yields empty time, type and author sections; the title section is
        // left unset on this path.
        if (doc == null) {
            shelfData.setTimeSection(sectionTime);
            shelfData.setTypeSection(typeSections);
            shelfData.setAuthorSection(authorSections);
            return shelfData;
        }

        // 試圖抓取最上層
        Node mDataList = XmlUtil.getChildNodeByName(doc, "datalist");
        if (mDataList != null) {
            List<Node> shelf_categories = XmlUtil.getChildrenByName(mDataList, "shelf_category");
            for (Node category : shelf_categories) {
                String catname = XmlUtil.getNodeAttribute(category, "name");
                // 如果是期刊，那catname會以tile為準，因此這裡找出底下的所有data
                List<Node> datas = XmlUtil.getChildrenByName(category, "data");
                for (Node data : datas) {
                    BookData book = new BookData();
                    // 同本書id，用來辨別歸在同書籍底下
                    String top_level_id = XmlUtil.getSubNodeValue(data, "top_level_id");
                    book.setBookId(top_level_id);

                    // 是一本書中的item id
                    String items_id = XmlUtil.getSubNodeValue(data, "items_id");
                    book.setItemId(items_id);

                    String publisher = XmlUtil.getSubNodeValue(data, "publisher");
                    book.setPublisher(publisher);

                    String title = XmlUtil.getSubNodeValue(data, "booktitle");
                    // Title falls back from booktitle to magtitle to newspapertitle, so books,
                    // magazines and newspapers share one title field.
                    if (title.equals("")) title = XmlUtil.getSubNodeValue(data, "magtitle");
                    if (title.equals("")) title = XmlUtil.getSubNodeValue(data, "newspapertitle");
                    book.setTitle(title);

                    String author = XmlUtil.getSubNodeValue(data, "author");
                    book.setAuthor(author);

                    String coverpic = XmlUtil.getSubNodeValue(data, "coverpic_url");
                    book.setUrlCover(coverpic);

                    String createdate = XmlUtil.getSubNodeValue(data, "createdate");
                    book.setDatePub(createdate);

                    String extra_media = XmlUtil.getSubNodeValue(data, "extra_media");
                    book.setExtraMedia(extra_media);

                    String itemtype = XmlUtil.getSubNodeValue(data, "type");
                    book.setType(itemtype);

                    String file_url = XmlUtil.getSubNodeValue(data, "file_url");
                    book.setUrlFile(file_url);

                    String file_size = XmlUtil.getSubNodeValue(data, "file_size");
                    book.setSizeFile(file_size);

                    String file_format = XmlUtil.getSubNodeValue(data, "file_format");
                    book.setFmtFile(file_format);

                    String right_id = XmlUtil.getSubNodeValue(data, "right_id");
                    book.setRightId(right_id);

                    String expire_date = XmlUtil.getSubNodeValue(data, "notAfter");
                    // The expiry date is set only when notAfter is non-empty, so a missing value
                    // leaves BookData's own default in place.
                    if (expire_date != null && !expire_date.equals(""))
                        book.setDateValidTo(expire_date);

                    // 期刊與報紙以標題為類別，書籍以類別名稱為主
                    switch (type) {
                        case "m":
                        case "n": {
                            catname = normalizeJournalTitle(title).trim();
                            break;
                        }
                        case "b":
                            catname = normalizeShelfCategory(catname);
                            break;
                    }

                    book.setCatName(catname);

                    // 如果沒有這個類別的section，建立該類別的海報
                    if (!typeMaps.containsKey(catname)) {
                        SectionData poster = new SectionData(catname);
                        poster.addBook(book);
                        // 建立過後將海報加進，並且將hash值丟入
                        typeMaps.put(catname, poster);
                        typeKey.add(catname);
                    } else {
                        // 這個類別已經有海報了，加進去就好
                        SectionData poster = typeMaps.get(catname);
                        poster.addBook(book);
                        typeMaps.put(catname, poster);
                    }

                    // 如果書籍的Author還沒建立
                    if (!authorMaps.containsKey(author)) {
                        SectionData authorPoster = new SectionData(author);
                        authorPoster.addBook(book);
                        // 建立過後將海報加進，並且將hash值丟入
                        authorMaps.put(author, authorPoster);
                        authorKey.add(author);
                    } else {
                        // 這個作者已存在，則新增至他的書堆中
                        SectionData authorPoster = authorMaps.get(author);
                        authorPoster.addBook(book);
                        authorMaps.put(author, authorPoster);
                    }

                    // 如果title還沒在titleMaps中，則將它加入
                    if (!titleMaps.containsKey(title)) {
                        SectionData titlePoster = new SectionData(title);
                        titlePoster.addBook(book);

                        titleMaps.put(title, titlePoster);
                        titleKey.add(title);
                    } else {
                        SectionData titlePoster = titleMaps.get(title);
                        titlePoster.addBook(book);

                        titleMaps.put(title, titlePoster);
                    }

                    // 時間排序保持原順序，直接加入即可
                    sectionTime.addBook(book);
                }
            }

            // 將這些分類分別放入
            for (int i = 0; i < typeKey.size(); i++) {
                typeSections.add(typeMaps.get(typeKey.get(i)));
            }

            for (int i = 0; i < authorKey.size(); i++) {
                authorSections.add(authorMaps.get(authorKey.get(i)));
            }

            for (int i = 0; i < titleKey.size(); i++) {
                titleSections.add(titleMaps.get(titleKey.get(i)));
            }

            // 將欄位放上去
            shelfData.setTimeSection(sectionTime);
            shelfData.setTypeSection(typeSections);
            shelfData.setAuthorSection(authorSections);
            shelfData.setTitleSection(titleSections);
        } else {
            shelfData.setTimeSection(sectionTime);
            shelfData.setTypeSection(typeSections);
            shelfData.setAuthorSection(authorSections);
        }

        return shelfData;
    }


    /**
     * Returns an empty RequestDeviceData when the XML cannot be parsed, when there is no data
     * element, or when status is non-empty and not 200. An empty status is treated as success and
     * parsing continues.
     */
    public RequestDeviceData parseRegisteredDevices(String str) {
        RequestDeviceData deviceData = new RequestDeviceData();
        ArrayList<DeviceData> devices = new ArrayList<>();
        Document doc = parseXml(str);
        if (doc == null) {
            return deviceData;
        }
        Node data = XmlUtil.getChildNodeByName(doc, "data");
        if (data != null) {
            try {
                String status = xpath.compile(XPATH_STATUS).evaluate(doc);
                // Message is evaluated but its value is not used.
                xpath.compile(XPATH_MESSAGE).evaluate(doc);
                if (status != null && status.length() > 0) {
                    if (!status.equals(SUCCESS_CODE)) {
                        return deviceData;
                    }
                }
                // Relative XPath from the data node, so account must be a direct child of data.
                String uid = xpath.compile("account").evaluate(data);
                List<Node> categories = XmlUtil.getChildrenByName(data, "deviceGroup");
                for (Node category : categories) {
                    String num = XmlUtil.getNodeAttribute(category, "num");
                    String now = XmlUtil.getNodeAttribute(category, "now");
                    String candel = XmlUtil.getNodeAttribute(category, "can_del");
                    List<Node> items = XmlUtil.getChildrenByName(category, "device");
                    for (Node device : items) {
                        // DeviceData reads its own fields from the device node. All groups append
                        // to the single devices list.
                        DeviceData d = new DeviceData(device);
                        devices.add(d);
                    }
                    // Called once per deviceGroup with that group's num, now and can_del
                    // attributes and the shared, growing device list.
                    deviceData.setData(uid, num, now, candel, devices);
                }

            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        }
        return deviceData;
    }

    /**
     * Decodes the encrypted license with the global state and book before parsing; returns null if
     * the decoded text is not valid XML. Any non-empty status means an error reply: status and
     * message are stored and returned. Otherwise the fields are read from license/grant.
     */
    public LicenseData parseLicense(GlobalVariable global, BookData book, String str) {
        // 解析加密獲得明文的XML
        String xml = PublicFunc.decodeLicense(global, book, str);
        // 解析XML
        Document doc = parseXml(xml);
        if (doc == null) {
            return null;
        }

        // The model keeps the original encoded string, not the decoded XML.
        LicenseData licenseModel = new LicenseData(str);

        //防止無法從XML得到資訊
        try {
            String status = xpath.compile(XPATH_STATUS).evaluate(doc);
            String msg = xpath.compile(XPATH_MESSAGE).evaluate(doc);
            //如果有個status，應該就是錯誤訊息
            if (status != null && status.length() > 0) {
                licenseModel.setStatus(status);
                licenseModel.setShowMsg(msg);

                return licenseModel;
            }
        } catch (XPathExpressionException e) {
        }
        // 取得License
        Node data = XmlUtil.getChildNodeByName(doc, "license");
        // 取得account
        String account = XmlUtil.getSubNodeValue(data, "account");
        licenseModel.setAccount(account);
        //取得items id
        String items_id = XmlUtil.getSubNodeValue(data, "items_id");
        licenseModel.setItemID(items_id);
        //grant start
        Node grant = XmlUtil.getChildNodeByName(data, "grant");
        String copy = XmlUtil.getSubNodeValue(grant, "copy");
        licenseModel.setCopy(copy);
        String print = XmlUtil.getSubNodeValue(grant, "print");
        licenseModel.setPrint(print);
        //readtime
        Node readtime = XmlUtil.getChildNodeByName(grant, "readtime");
        String online = XmlUtil.getSubNodeValue(readtime, "online");
        licenseModel.setReadTimeOnline(online);
        String offline = XmlUtil.getSubNodeValue(readtime, "offline");
        licenseModel.setReadTimeOffline(offline);
        //validityInterval
        Node validityInterval = XmlUtil.getChildNodeByName(grant, "validityInterval");
        String notBefore = XmlUtil.getSubNodeValue(validityInterval, "notBefore");
        licenseModel.setNotBefore(notBefore);
        String notAfter = XmlUtil.getSubNodeValue(validityInterval, "notAfter");
        licenseModel.setNotAfter(notAfter);
        //onlineOpenLimit
        Node onlineOpenLimit = XmlUtil.getChildNodeByName(grant, "onlineOpenLimit");
        String num = XmlUtil.getNodeAttribute(onlineOpenLimit, "num");
        licenseModel.setOpenLimit(num);

        String showMsg = XmlUtil.getSubNodeValue(grant, "showMsg");
        // In the success path the message shown comes from grant/showMsg, not data/message.
        licenseModel.setShowMsg(showMsg);

        String key = XmlUtil.getSubNodeValue(grant, "key");
        licenseModel.setKey(key);

        return licenseModel;
    }
}
