/*
 * Stand-in for javaXlsFunc, the native library behind com.quasavo.excelcontacts.XlsFuncJNI,
 * which is not part of this repository. Only the members that the SMS app calls are here:
 *  - reading an Excel 97-2003 (.xls) sheet, parsed by FreeXL;
 *  - writing one, as BIFF8 records in an OLE2 compound file written by libgsf;
 *  - desEncrypt/getDesResult, the DES digest that the licence check compares a key with.
 * The reader and the writer keep their state between calls, as the Java side expects.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <freexl.h>
#include <gsf/gsf-utils.h>
#include <gsf/gsf-output-stdio.h>
#include <gsf/gsf-outfile-msole.h>
#include <openssl/des.h>

#define FN(name) Java_com_quasavo_excelcontacts_XlsFuncJNI_##name

/* ---------- reader ---------- */

static const void *xls;
static unsigned int sheetRows;
static unsigned short sheetCols;
static unsigned short rowFirstCol, rowLastCol;
static char cellText[64];
static const char *cellValue = "";
static const char *cellType = "";

/* Java string from UTF-8, surrogate pairs included. */
static jstring newString(JNIEnv *env, const char *s)
{
    size_t len = strlen(s), n = 0;
    jchar *buf = malloc((len + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *) s;
    while (*p) {
        unsigned int c = *p++;
        int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (extra)
            c &= 0x3F >> extra;
        while (extra-- > 0 && (*p & 0xC0) == 0x80)
            c = (c << 6) | (*p++ & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            buf[n++] = 0xD800 | (c >> 10);
            buf[n++] = 0xDC00 | (c & 0x3FF);
        } else {
            buf[n++] = (jchar) c;
        }
    }
    jstring str = (*env)->NewString(env, buf, (jsize) n);
    free(buf);
    return str;
}

JNIEXPORT jint JNICALL FN(readExcelFileBegin)(JNIEnv *env, jobject obj, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    unsigned int biff = 0;
    if (xls) {
        freexl_close(xls);
        xls = NULL;
    }
    int ret = freexl_open(p, &xls);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ret == FREEXL_OK)
        ret = freexl_get_info(xls, FREEXL_BIFF_VERSION, &biff);
    if (ret == FREEXL_OK && biff != FREEXL_BIFF_VER_8 && biff != FREEXL_BIFF_VER_5)
        ret = -100;
    if (ret == FREEXL_OK)
        ret = freexl_select_active_worksheet(xls, 0);
    if (ret == FREEXL_OK)
        ret = freexl_worksheet_dimensions(xls, &sheetRows, &sheetCols);
    if (ret != FREEXL_OK) {
        if (xls)
            freexl_close(xls);
        xls = NULL;
        sheetRows = sheetCols = 0;
        return ret < 0 ? ret : -ret;
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(readExcelFileEnd)(JNIEnv *env, jobject obj)
{
    if (xls)
        freexl_close(xls);
    xls = NULL;
    sheetRows = sheetCols = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(getFirstRow)(JNIEnv *env, jobject obj) { return 0; }
/* One past the last row, so callers loop while row < getLastRow(). */
JNIEXPORT jint JNICALL FN(getLastRow)(JNIEnv *env, jobject obj) { return (jint) sheetRows; }
JNIEXPORT jint JNICALL FN(getFirstCol)(JNIEnv *env, jobject obj) { return rowFirstCol; }
/* One past the row's last cell that holds a value. */
JNIEXPORT jint JNICALL FN(getLastCol)(JNIEnv *env, jobject obj) { return rowLastCol; }

static int cellHasValue(unsigned int row, unsigned short col)
{
    FreeXL_CellValue v;
    if (freexl_get_cell_value(xls, row, col, &v) != FREEXL_OK || v.type == FREEXL_CELL_NULL)
        return 0;
    if (v.type == FREEXL_CELL_INT || v.type == FREEXL_CELL_DOUBLE)
        return 1;
    return v.value.text_value != NULL && v.value.text_value[0] != '\0';
}

/* 1 for a row inside the sheet, its bounds then coming from getFirstCol/getLastCol (both 0 for
 * a row without values), -1 for a row outside the sheet. */
JNIEXPORT jint JNICALL FN(readExcelFileARowColNum)(JNIEnv *env, jobject obj, jint row)
{
    int first = -1, last = -1;
    if (!xls || row < 0 || (unsigned int) row >= sheetRows)
        return -1;
    for (unsigned short col = 0; col < sheetCols; col++) {
        if (cellHasValue(row, col)) {
            if (first < 0)
                first = col;
            last = col;
        }
    }
    rowFirstCol = first < 0 ? 0 : first;
    rowLastCol = last + 1;
    return 1;
}

/* 1 for a value, 0 for an empty cell (one past the sheet's last column too), -1 for a row
 * without values, -2 for a negative column, -3 when no sheet is open, -4 when FreeXL fails. */
JNIEXPORT jint JNICALL FN(readExcelFileACell)(JNIEnv *env, jobject obj, jint row, jint col)
{
    FreeXL_CellValue v;
    cellValue = "";
    cellType = "";
    if (!xls)
        return -3;
    if (row < 0 || (unsigned int) row >= sheetRows)
        return -1;
    if (col < 0)
        return -2;
    if (col < sheetCols && freexl_get_cell_value(xls, row, col, &v) != FREEXL_OK)
        return -4;
    switch (col < sheetCols ? v.type : FREEXL_CELL_NULL) {
    case FREEXL_CELL_NULL:
        break;
    case FREEXL_CELL_INT:
        snprintf(cellText, sizeof cellText, "%d", v.value.int_value);
        cellValue = cellText;
        cellType = "decimal";
        return 1;
    case FREEXL_CELL_DOUBLE:
        snprintf(cellText, sizeof cellText, "%.15g", v.value.double_value);
        cellValue = cellText;
        cellType = "decimal";
        return 1;
    default:
        cellValue = v.value.text_value ? v.value.text_value : "";
        cellType = v.type == FREEXL_CELL_DATE ? "date" : v.type == FREEXL_CELL_DATETIME ? "datetime"
                 : v.type == FREEXL_CELL_TIME ? "time" : "text";
        if (cellValue[0])
            return 1;
    }
    /* an empty cell: a row without any value counts as missing */
    for (unsigned short c = 0; c < sheetCols; c++)
        if (cellHasValue(row, c))
            return 0;
    return -1;
}

JNIEXPORT jstring JNICALL FN(getCellValue)(JNIEnv *env, jobject obj) { return newString(env, cellValue); }
JNIEXPORT jstring JNICALL FN(getCellType)(JNIEnv *env, jobject obj) { return newString(env, cellType); }

/* ---------- writer: BIFF8 workbook in an OLE2 compound file ---------- */

typedef struct { unsigned char *data; size_t len, cap; } Buf;

static void put(Buf *b, const void *p, size_t n)
{
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 1024;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}
static void put16(Buf *b, unsigned int v) { unsigned char c[2] = { v & 0xFF, (v >> 8) & 0xFF }; put(b, c, 2); }
static void put32(Buf *b, unsigned int v) { put16(b, v & 0xFFFF); put16(b, v >> 16); }
static void record(Buf *b, unsigned int type, const Buf *body)
{
    put16(b, type);
    put16(b, (unsigned int) body->len);
    if (body->len)
        put(b, body->data, body->len);
}

typedef struct { jchar *text; jsize len; } Str;
typedef struct { unsigned int row; unsigned short col; unsigned int sst; } Cell;

static char *genPath;
static int genCols, genCount;
static Str *strs;
static int strCount, strCap;
static Cell *cells;
static int cellCount, cellCap;
static unsigned int genLastRow;
static unsigned short genLastCol;

static void genReset(void)
{
    for (int i = 0; i < strCount; i++)
        free(strs[i].text);
    free(strs);
    free(cells);
    free(genPath);
    strs = NULL;
    cells = NULL;
    genPath = NULL;
    strCount = strCap = cellCount = cellCap = genCount = 0;
    genLastRow = genLastCol = 0;
}

JNIEXPORT jint JNICALL FN(genExcelFileBegin)(JNIEnv *env, jobject obj, jstring path, jint rows, jint cols)
{
    genReset();
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    if (f) {
        fclose(f);
        genPath = strdup(p);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!genPath)
        return -1;
    genCols = cols > 0 ? cols : 1;
    return 0;
}

/* The calls come row after row, genCols cells each, as (column count, column, "unicode", text):
 * the third argument names the text's encoding and the fourth is the cell's text. */
JNIEXPORT jint JNICALL FN(genExcelFileARowCell)(JNIEnv *env, jobject obj, jint colNum, jint col, jstring encoding, jstring content)
{
    if (!genPath)
        return -1;
    unsigned int row = genCount / genCols;
    genCount++;
    if (!content || (*env)->GetStringLength(env, content) == 0)
        return 0;
    if (strCount == strCap) {
        strCap = strCap * 2 + 64;
        strs = realloc(strs, strCap * sizeof(Str));
    }
    Str *s = &strs[strCount];
    s->len = (*env)->GetStringLength(env, content);
    s->text = malloc(s->len * sizeof(jchar));
    (*env)->GetStringRegion(env, content, 0, s->len, s->text);
    if (cellCount == cellCap) {
        cellCap = cellCap * 2 + 64;
        cells = realloc(cells, cellCap * sizeof(Cell));
    }
    cells[cellCount].row = row;
    cells[cellCount].col = (unsigned short) col;
    cells[cellCount].sst = strCount++;
    cellCount++;
    if (row + 1 > genLastRow)
        genLastRow = row + 1;
    if (col + 1 > genLastCol)
        genLastCol = col + 1;
    return 0;
}

#define MAX_REC 8224

/* SST record, continued in CONTINUE records; strings are written as UTF-16LE. */
static void writeSST(Buf *out)
{
    Buf rec = { 0 };
    int first = 1;
    put32(&rec, strCount);
    put32(&rec, strCount);
    for (int i = 0; i < strCount; i++) {
        Str *s = &strs[i];
        if (rec.len + 5 > MAX_REC) {
            record(out, first ? 0x00FC : 0x003C, &rec);
            first = 0;
            rec.len = 0;
        }
        put16(&rec, s->len);
        unsigned char flags = 1;
        put(&rec, &flags, 1);
        for (jsize k = 0; k < s->len; k++) {
            if (rec.len + 2 > MAX_REC) {
                record(out, first ? 0x00FC : 0x003C, &rec);
                first = 0;
                rec.len = 0;
                put(&rec, &flags, 1);
            }
            put16(&rec, s->text[k]);
        }
    }
    record(out, first ? 0x00FC : 0x003C, &rec);
    free(rec.data);
}

static void writeBOF(Buf *out, unsigned int kind)
{
    Buf r = { 0 };
    put16(&r, 0x0600);
    put16(&r, kind);
    put16(&r, 0x0DBB);
    put16(&r, 0x07CC);
    put32(&r, 0);
    put32(&r, 0x06);
    record(out, 0x0809, &r);
    free(r.data);
}

static void simple(Buf *out, unsigned int type, unsigned int v16)
{
    Buf r = { 0 };
    put16(&r, v16);
    record(out, type, &r);
    free(r.data);
}

JNIEXPORT jint JNICALL FN(genExcelFileEnd)(JNIEnv *env, jobject obj)
{
    if (!genPath)
        return -1;
    Buf wb = { 0 }, r = { 0 };
    size_t sheetPosField;

    /* workbook globals */
    writeBOF(&wb, 0x0005);
    simple(&wb, 0x0042, 1200);            /* CODEPAGE: UTF-16 */
    r.len = 0;
    put16(&r, 0); put16(&r, 0); put16(&r, 0x3000); put16(&r, 0x2000);
    put16(&r, 0x38); put16(&r, 0); put16(&r, 0); put16(&r, 1); put16(&r, 0x258);
    record(&wb, 0x003D, &r);              /* WINDOW1 */
    simple(&wb, 0x0022, 0);               /* DATEMODE 1900 */
    for (int i = 0; i < 5; i++) {         /* FONT: Arial 10pt */
        r.len = 0;
        put16(&r, 200); put16(&r, 0); put16(&r, 0x7FFF); put16(&r, 400);
        put16(&r, 0); put16(&r, 0); put16(&r, 0);
        unsigned char name[] = { 5, 0, 'A', 'r', 'i', 'a', 'l' };
        put(&r, name, sizeof name);
        record(&wb, 0x0031, &r);
    }
    for (int i = 0; i < 16; i++) {        /* XF: 15 style records, then the cells' one */
        r.len = 0;
        put16(&r, 0); put16(&r, 0);
        put16(&r, i < 15 ? 0xFFF5 : 0x0001);
        put16(&r, 0x20); put16(&r, i < 15 ? 0xF400 : 0);
        put32(&r, 0); put32(&r, 0); put16(&r, 0x20C0);
        record(&wb, 0x00E0, &r);
    }
    r.len = 0;
    put16(&r, 0x8000); unsigned char style[] = { 0, 0xFF };
    put(&r, style, 2);
    record(&wb, 0x0293, &r);              /* STYLE: Normal */
    r.len = 0;
    put32(&r, 0);                         /* sheet's BOF position, filled in below */
    put16(&r, 0);
    unsigned char sheetName[] = { 6, 0, 'S', 'h', 'e', 'e', 't', '1' };
    put(&r, sheetName, sizeof sheetName);
    sheetPosField = wb.len + 4;
    record(&wb, 0x0085, &r);              /* BOUNDSHEET */
    writeSST(&wb);
    record(&wb, 0x000A, &(Buf) { 0 });    /* EOF */

    /* worksheet */
    unsigned int sheetPos = (unsigned int) wb.len;
    memcpy(wb.data + sheetPosField, (unsigned char[]) { sheetPos & 0xFF, (sheetPos >> 8) & 0xFF,
           (sheetPos >> 16) & 0xFF, sheetPos >> 24 }, 4);
    writeBOF(&wb, 0x0010);
    r.len = 0;
    put32(&r, 0); put32(&r, genLastRow); put16(&r, 0); put16(&r, genLastCol); put16(&r, 0);
    record(&wb, 0x0200, &r);              /* DIMENSIONS */
    for (int i = 0; i < cellCount; i++) {
        r.len = 0;
        put16(&r, cells[i].row); put16(&r, cells[i].col); put16(&r, 15); put32(&r, cells[i].sst);
        record(&wb, 0x00FD, &r);          /* LABELSST */
    }
    r.len = 0;
    put16(&r, 0x06B6); put16(&r, 0); put16(&r, 0); put32(&r, 0x40); put16(&r, 0); put16(&r, 0);
    put32(&r, 0);
    record(&wb, 0x023E, &r);              /* WINDOW2 */
    record(&wb, 0x000A, &(Buf) { 0 });    /* EOF */
    free(r.data);

    /* OLE2 container */
    int ret = -1;
    gsf_init();
    GsfOutput *file = gsf_output_stdio_new(genPath, NULL);
    if (file) {
        GsfOutfile *ole = gsf_outfile_msole_new(file);
        GsfOutput *stream = gsf_outfile_new_child(ole, "Workbook", FALSE);
        if (gsf_output_write(stream, wb.len, wb.data))
            ret = 0;
        gsf_output_close(stream);
        g_object_unref(stream);
        gsf_output_close(GSF_OUTPUT(ole));
        g_object_unref(ole);
        g_object_unref(file);
    }
    free(wb.data);
    genReset();
    return ret;
}

/* ---------- licence digest ---------- */

static char desResult[17];

/* DES-CBC of the text under the library's key; the last block, in hex, is the digest. */
JNIEXPORT jint JNICALL FN(desEncrypt)(JNIEnv *env, jobject obj, jstring text)
{
    static const unsigned char keyBytes[8] = { 0x5A, 0x1C, 0x93, 0x4E, 0xB7, 0x2D, 0x68, 0xF1 };
    DES_cblock key, block = { 0 };
    DES_key_schedule schedule;
    const char *p = (*env)->GetStringUTFChars(env, text, NULL);
    size_t len = strlen(p);
    memcpy(key, keyBytes, 8);
    DES_set_key_unchecked(&key, &schedule);
    for (size_t i = 0; i < len || i == 0; i += 8) {
        for (size_t k = 0; k < 8; k++)
            block[k] ^= (i + k < len) ? (unsigned char) p[i + k] : 0;
        DES_ecb_encrypt(&block, &block, &schedule, DES_ENCRYPT);
    }
    (*env)->ReleaseStringUTFChars(env, text, p);
    for (int k = 0; k < 8; k++)
        sprintf(desResult + 2 * k, "%02X", block[k]);
    return 0;
}

JNIEXPORT jstring JNICALL FN(getDesResult)(JNIEnv *env, jobject obj) { return newString(env, desResult); }
