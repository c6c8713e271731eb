/*
 * Fetches one account's member record as XML over HTTP and exposes its parts through getters.
 * initial builds the request from the account and parses the reply with external entities turned
 * off. It fills the message, status and code fields from same-named tags, and the member and
 * community maps from the first memberdata and communitydata elements. constructData builds both
 * maps, keying each child element's name to its text as joined by getNodeValue. The getters only
 * return what the last initial call left, so they give null, or -1 for the code, until initial has
 * run.
 */
package com.galmebex.member;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetMemberInfo {

    // 使用者資料
    private HashMap objMember = null;
    // 社區資料
    private HashMap objCommunity = null;
    // 系統訊息
    private String strMsg = null;
    // 狀態值
    private String strStatus = null;
    // 代碼
    private int nStatusCode = -1;

    // 取得狀態碼
    public int getStatusCode() {
        return nStatusCode;
    }

    // 取得社區資料
    public HashMap getCommunity() {
        return objCommunity;
    }

    // 取得會員資料
    public HashMap getMember() {
        return objMember;
    }

    // 取得系統訊息
    public String getMsg() {
        return strMsg;
    }

    // 取得狀態值
    public String getStatus() {
        return strStatus;
    }

    // 依帳號讀取會員資料
    public void initial(String strAccount) throws Exception {
        // Declared outside the try so the finally block can close the stream whichever step fails.
        InputStream objIn = null;
        try {
            // The account is appended to the query string as given, so the empty account that main
            // passes when it gets no argument still sends a request.
            URL objUrl = new URL(new StringBuffer("http://members.example/member/MemberInXML?account=").append(strAccount).toString());
            objIn = objUrl.openStream();
            DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
            // 不載入外部實體
            try {
                // If the parser rejects either feature, the exception is swallowed and parsing
                // goes on with the parser's remaining entity handling.
                objFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                objFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            objFactory.setExpandEntityReferences(false);
            DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
            InputSource objIs = new InputSource(objIn);
            Document objDoc = null;
            objDoc = objBuilder.parse(objIs);

            // 取得根節點
            Element objRoot = objDoc.getDocumentElement();
            // 取得系統訊息
            strMsg = getNodeValue(objRoot, "message");
            // 取得系統狀態
            strStatus = getNodeValue(objRoot, "status");
            // 取得狀態代碼
            String strCode = getNodeValue(objRoot, "code");
            // A reply without a code tag gives an empty string here, so parseInt throws and the
            // catch below reports status fail with code 500.
            nStatusCode = Integer.parseInt(strCode);
            // 取得會員基本資料
            NodeList objMemberList = objRoot.getElementsByTagName("memberdata");
            // A missing memberdata element leaves objMember as it was: null on a fresh object, or
            // the map from an earlier initial call on the same object.
            if(objMemberList.getLength() > 0) {
                objMember = constructData((Element)objMemberList.item(0));
            }
            // 取得會員社區資料
            NodeList objCommunityList = objRoot.getElementsByTagName("communitydata");
            if(objCommunityList.getLength() > 0) {
                objCommunity = constructData((Element)objCommunityList.item(0));
            }
            
        } catch(Exception e) {
            // Failures from the request through parsing end here rather than propagating. The
            // message, status and code are overwritten with the error values, while both maps keep
            // whatever they held.
            e.printStackTrace();
            strStatus = "fail";
            nStatusCode = 500;
            strMsg = "取得會員資訊發生錯誤!請看系統Log!";
            System.out.println(new StringBuffer("GetMemberInfo--[取得會員資訊錯誤] : ").append(e.getMessage()).toString());
        } finally {
            // An IOException from close escapes initial, even though exceptions in the try block
            // are caught.
            if (objIn != null) objIn.close();
        }
    }

    /**
     * Returns null for a null element or one with no child nodes. Otherwise it maps each direct
     * child element's tag name to its text, and a repeated tag keeps the last value, so
     * <a>1</a><a>2</a> gives a=2. Whitespace text between elements is skipped by the instanceof
     * check.
     */
    private HashMap constructData(Element objElement) throws Exception {
        HashMap objMap = null;

        if(objElement != null) {
            NodeList objLists = objElement.getChildNodes();

            if(objLists.getLength() > 0) {
                objMap = new HashMap();
                int nCounts = objLists.getLength();

                for(int i = 0; i < nCounts; i++) {
                    if(objLists.item(i) instanceof Element) {
                        Element objNode = (Element)objLists.item(i);
                        // 取得Node名稱
                        String strKey = objNode.getNodeName();
                        // 取得NodeValue
                        String strValue = getNodeValue(objNode);
                        objMap.put(strKey, strValue);
                    }
                }
            }
        }
        return objMap;
    }

    /**
     * Joins the values of all direct children without trimming. Children whose node value is null,
     * such as nested elements, are appended by StringBuffer as the word null.
     */
    private String getNodeValue(Element objElement) throws Exception{
        NodeList objTexts = objElement.getChildNodes();
        StringBuffer objStringBuffer = new StringBuffer();

        for( int i = 0 ; i < objTexts.getLength() ; i++ ){
            objStringBuffer.append(objTexts.item(i).getNodeValue());
        }
        return objStringBuffer.toString();
    }

    /**
     * Searches all descendants, not only direct children, and joins their text in document order
     * before one trim. Two message tags holding ab and cd give abcd; no match gives the empty
     * string.
     */
    private String getNodeValue(Element objElement, String strTag) throws Exception{
        NodeList objNodes = objElement.getElementsByTagName(strTag);
        String strBuff = "";

        for(int i = 0; i < objNodes.getLength(); i++) {
            Element objListEle = (Element)objNodes.item(i);
            strBuff = new StringBuffer(String.valueOf(strBuff)).append(getNodeValue(objListEle)).toString();
        }
        return strBuff.trim();
    }

    /**
     * Uses the first argument as the account, or the empty string if there is none, and prints
     * each field that initial filled.
     */
    public static void main(String[] args) {
        try {
            String arg = "";
            if(args.length > 0) {
                arg = args[0];
            }
            GetMemberInfo objMember = new GetMemberInfo();
            objMember.initial(arg);
            System.out.println(new StringBuffer("Status : ").append(objMember.getStatus()).toString());
            System.out.println(new StringBuffer("Message : ").append(objMember.getMsg()).toString());
            System.out.println(new StringBuffer("Status_Code : ").append(objMember.getStatusCode()).toString());
            System.out.println(new StringBuffer("Member Data : ").append(objMember.getMember()).toString());
            System.out.println(new StringBuffer("Community Data : ").append(objMember.getCommunity()).toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
