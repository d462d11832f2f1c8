/*
 * Declares the Java side of a JNI bridge; every method is native, so the class holds no Java logic
 * beyond int constants. A call throws UnsatisfiedLinkError unless the matching native library is
 * loaded first. The methods form groups for reading CSV, writing and reading VCF, reading and
 * writing Excel cells and images, and a keyed computation. Most take no file handle and many
 * getters take no arguments. Each group is therefore a sequence of calls whose results depend on
 * state the native side keeps between them.
 */
package com.quasavo.excelcontacts;

/**
 * Final, with only instance natives and no declared constructor, so callers use the default
 * constructor and cannot subclass it; each native receives the instance as its JNI object
 * argument.
 */
public final class XlsFuncJNI {
	
	/**
	 * Named int codes 0 and 1; getFileEncoding returns an int, and these are the only values named
	 * for it here.
	 */
	public final static int CSVFILE_ENCODING_UNICODE = 0;
	public final static int CSVFILE_ENCODING_UTF8 = 1;
	
	/**
	 * The row and cell reads below take no path, so what they read depends on native state left by
	 * this call.
	 */
	public native int readCSVFileBegin(String csvfilepath);
	public native int readCSVFileEnd();
	public native int readCSVFileColNum();
	/**
	 * readCSVFileACell takes only a cell index, so the row it reads comes from native state such
	 * as this call leaves.
	 */
	public native int readCSVFileARow();
	public native String readCSVFileACell(int cellIndex); //CellIndex from 0
	public native int getFileEncoding();
	
	/**
	 * The card and field calls below take no path or card handle, so they act on native state set
	 * up by this call and createVCardBegin.
	 */
	public native int createVCFFileBegin(String vcffilepath, String platform);
	public native int createVCFFileEnd();
	
	public native int createVCardBegin();
	public native int createVCardEnd();
	
	public native int addVCardPhoneticName(String givenname, String middlename, String familyname);
	public native int addVCardName(String firstname, String middlename, String lastname, 
			String prefix, String suffix, String nickname);
	
	public native int addVCardJob(String company, String department, String title);
	public native int addVCardRelationName(String relation, String name);
	public native int addVCardPhone(String phone, String label);
	public native int addVCardEmail(String email, String label);
	public native int addVCardURL(String url, String label);
	public native int addVCardAddress(String street, String city, String state,
			String postalcode,	String country,	String countrycode, String label);
	public native int addVCardBirthday(String birthday);	//format yyyyMMdd
	public native int addVCardNote(String note);
	public native int addVCardFullName(String fullname);
	public native int addVCardCategories(String categories);
	
	public native int addVCardSocialProfile(String url, String username);
	public native int addVCardIM(String account, String service, String label);
	public native int addVCardPhoto(String photo);
	public native int addVCardAssociatedDate(String date, String type);	//format yyyyMMdd
	
	
	/**
	 * The get methods below take no argument, so their values come from native state set by calls
	 * such as readVCardNextItem.
	 */
	public native int readVCFFileBegin(String vcffilepath, String platform);
	public native int readVCFFileEnd();
	public native int readVCFTotalLine();
	public native int readVCFTotalVCard();
	/**
	 * Returns an int; the VCF_VCARD_ITEM codes below are the names this class offers for comparing
	 * it against.
	 */
	public native int readVCardNextItem();
	public native String getVCardPhoneticFirstName();
	public native String getVCardPhoneticMiddleName();
	public native String getVCardPhoneticLastName();
	public native String getVCardFirstName();
	public native String getVCardMiddleName();
	public native String getVCardLastName();
	public native String getVCardPrefix();
	public native String getVCardSuffix();
	public native String getVCardNickName();
	public native String getVCardBirthday();
	public native String getVCardPhoto();
	public native int getVCardPhotoRemove();
	public native String getVCardNote();
	public native String getVCardPhone();
	public native String getVCardRelationName();
	public native String getVCardEmail();
	public native String getVCardURL();
	public native String getVCardCompany();
	public native String getVCardDepartment();
	public native String getVCardTitle();
	public native String getVCardStreet();
	public native String getVCardCity();
	public native String getVCardState();
	public native String getVCardPostalCode();
	public native String getVCardCountryName();
	public native String getVCardCountryCode();
	public native String getVCardLabel();
	public native String getVCardCategories();
	public native String getVCardSocialProfileUserName();
	public native String getVCardSocialProfileService();
	public native String getVCardIMAccount();
	public native String getVCardIMService();
	public native String getVCardAssociatedDate();
	
	/**
	 * Distinct consecutive codes from 0 to 21, 22 in all; a table indexed by them needs 22 slots,
	 * and a new code must not reuse a value.
	 */
	public final static int VCF_VCARD_ITEM_BEGIN 	= 0;
	public final static int VCF_VCARD_ITEM_END 		= 1;
	public final static int VCF_VCARD_ITEM_FULLNAME = 2;
	public final static int VCF_VCARD_ITEM_NAME 	= 3;
	public final static int VCF_VCARD_ITEM_NICKNAME = 4;
	public final static int VCF_VCARD_ITEM_BIRTHDAY = 5;
	public final static int VCF_VCARD_ITEM_PHOTO 	= 6;
	public final static int VCF_VCARD_ITEM_ADDRESS 	= 7;
	public final static int VCF_VCARD_ITEM_PHONE 	= 8;
	public final static int VCF_VCARD_ITEM_EMAIL 	= 9;
	public final static int VCF_VCARD_ITEM_URL 		= 10;
	public final static int VCF_VCARD_ITEM_TITLE 	= 11;
	public final static int VCF_VCARD_ITEM_ORG 		= 12;
	public final static int VCF_VCARD_ITEM_CATEGORIES = 13;
	public final static int VCF_VCARD_ITEM_NOTE 	= 14;
	public final static int VCF_VCARD_ITEM_IM 		= 15;
	public final static int VCF_VCARD_ITEM_PHONETIC_FIRSTNAME = 16;
	public final static int VCF_VCARD_ITEM_PHONETIC_MIDDLENAME = 17;
	public final static int VCF_VCARD_ITEM_PHONETIC_LASTNAME = 18;
	public final static int VCF_VCARD_ITEM_SOCIALPROFILE = 19;
	public final static int VCF_VCARD_ITEM_ASSOCIATEDDATE = 20;
	public final static int VCF_VCARD_ITEM_RELATIONNAME = 21;
	
	//XLS excel function
	public native int readExcelFileBegin(String xlsFilePath);
	public native int readExcelFileEnd();
	/**
	 * Returns only an int status; the cell's text, type and date parts come back through separate
	 * no-argument getters such as getCellValue and getYear.
	 */
	public native int readExcelFileACell(int rowIdx, int colIdx);
	public native String getCellValue();
	public native String getCellType();
	public native int getYear();
	public native int getMonth();
	public native int getDay();
	public native int getHour();
	public native int getMinute();
	public native int getSecond();
	/**
	 * These take no cell index, so the cell they convert can only come from native state such as
	 * the last readExcelFileACell call.
	 */
	public native int readExcelFileCell2Date();
	public native int readExcelFileCell2Time();
	public native int readExcelFileARowColNum(int rowIdx); //Get Col Num on the row
	public native int getFirstRow();
	public native int getLastRow();
	public native int getFirstCol();
	public native int getLastCol();
	/**
	 * Takes the row and column counts up front; the cell writes below take no path, so they act on
	 * native state this call sets.
	 */
	public native int genExcelFileBegin(String sXlsFilePath, int rowNum, int colNum);
	public native int genExcelFileEnd();
	public native int genExcelFileARowCell(int rowIdx, int colIdx, String content, String type); 
	//type: B - Boolean, N - Number, L - Date/Time as Long(as Number), D - Date/Time, S - String
	public native int genExcelFileAnImageCell(int row, int col, String filepath, int border, 
			int fitxoytions, int anchov_type, int anchov_col);
	
	/**
	 * Takes no argument, so the path it returns depends on native state set by an earlier image
	 * read.
	 */
	public native String getCellImageFilePath();
	public native int readExcelFileACellImage(int imageId, int mode, 
			String imageWhole, String imageCropped);
	public native int readExcelFileAllCellImages(String imagesdir, String imageCropped);
	
	
	/**
	 * Returns only an int; a String can come back only through a separate getter such as
	 * getDesResult.
	 */
	public native int desEncrypt(String Key);
	public native String getDesResult();
    
}
