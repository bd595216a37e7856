/*
 * Builds a PaymentInfo for SMS billing from ids and an even amount. createPaymentInfo validates
 * the ids, then resolvePaidCode reads the bundled /dcn.bin text resource, picks one of two paid
 * code sets and assembles a destination and message text. When that destination starts with "X",
 * resolveFreeCode adds a free message too. Config values are found by key prefix and passed
 * through decodeCode, and each may hold several ';'-separated alternatives chosen by the current
 * time modulo their count. Each resolve call reads the resource again, and nothing is kept between
 * calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentFactory {

    /**
     * Requires three-digit cpId and gameId, an optional two-digit actionId, an optional
     * three-digit mobileTypeStr and an amount of at most two digits. All checks run before the
     * config is read, so bad input fails with IllegalArgumentException without touching the
     * resource.
     */
    public static PaymentInfo createPaymentInfo(String cpId, String gameId, String actionId, String mobileTypeStr, String paymentAmountStr) {
        String[] info;
        int quantity;

        if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if (mobileTypeStr != null && (mobileTypeStr.length() != 3 || !isNumeric(mobileTypeStr))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        if (paymentAmountStr == null || paymentAmountStr.length() > 2 || !isNumeric(paymentAmountStr)) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        // Odd amounts are rejected: "4" passes, "3" fails.
        if (Integer.parseInt(paymentAmountStr) % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        PaymentInfo result = new PaymentInfo();

        // Defaults are applied after validation, so null action and mobile type still reach the
        // message text as fixed-width "00" and "000".
        if (mobileTypeStr == null) {
            mobileTypeStr = "000";
        }
        if (actionId == null) {
            actionId = "00";
        }
        int paymentAmount = Integer.parseInt(paymentAmountStr);
        info = resolvePaidCode(cpId, gameId, actionId, mobileTypeStr);
        // info[2] is "1" or "2", naming the chosen code set, and it also serves as the divisor for
        // the message count.
        int channel = Integer.parseInt(info[2]);

        result.setPaidNumber(info[0]);
        result.setPaidContent(info[1]);
        result.setChannelType(channel);
        result.setDescription(info[3]);
        // For example, amount 4 with set 2 gives 2 messages, and with set 1 it gives 4.
        quantity = paymentAmount / channel;
        // The free fields are filled only for an "X" destination and otherwise stay null, which
        // SmsSender reads as no free code.
        if (info[4].equals("true")) {
            info = resolveFreeCode(cpId, gameId, actionId, mobileTypeStr, paymentAmountStr);
            result.setFreeNumber(info[0]);
            result.setFreeContent(info[1]);
        }
        result.setQuantity(quantity);

        return result;
    }

    // Returns the text after ':' on the first line starting with the given key
    private static String findConfigValue(String config, String key) {
        // Only lines ending in '\n' are scanned, so a last line without a newline is never
        // matched, and null comes back when nothing matches. Matching is by prefix, so the first
        // line in the file wins. A line without ':' yields the whole line.
        String result = null;
        int lineBreak;
        int from = 0;

        String line;

        lineBreak = config.indexOf("\n");
        while (lineBreak >= 0) {
            line = config.substring(from, lineBreak).trim();
            if (line.startsWith(key)) {
                result = line.substring(line.indexOf(':') + 1);
                break;
            }
            from = lineBreak + 1;
            lineBreak = config.indexOf("\n", from);
        }
        return result;
    }


    // Base-62 encodes the concatenated ids, left-padded with '0' to five characters
    private static String encodeIds(String cpId, String gameId, String channelId) {
        // Parsing the concatenation throws NumberFormatException when it exceeds int range.
        byte symbol;

        String result;
        String ids = cpId + gameId + channelId;
        int value = Integer.parseInt(ids);
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
        if (value > 916132831) {
            throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
        }
        byte[] digits = new byte[200];
        int index = 0;
        do {
            // Digits 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z', least significant
            // first. For example, 10023 gives 41 ('f'), then 161 gives 37 ('b'), then 2 ('2').
            symbol = (byte) (value % 62);
            int digit = symbol;
            if (digit >= 10 && digit < 36) {
                symbol = (byte) ((65 + digit) - 10);
            } else if (digit >= 36 && digit < 62) {
                symbol = (byte) ((97 + digit) - 36);
            } else {
                symbol = (byte) (48 + digit);
            }
            digits[index] = symbol;
            if (value < 62) {
                break;
            }
            value = (value - digit) / 62;
            index++;
        } while (true);

        // Every written digit is a positive byte (a zero digit is '0', byte 48), and the rest of
        // the buffer is 0, so the reversal keeps just the written digits: "fb2" becomes "2bf",
        // padded below to "002bf".
        result = new String(reversePositiveBytes(digits));
        index = 5 - result.length();
        if (index != 0) {
            StringBuffer prefix = new StringBuffer();
            for (int i = 0; i < index; i++) {
                prefix.append('0');
            }
            prefix.append(result);
            result = prefix.toString();
        }
        return result;
    }

    /**
     * True when Integer.parseInt accepts the whole string. A null or out-of-range value gives
     * false.
     */
    private static boolean isNumeric(String s) {
        boolean numeric = true;
        try {
            Integer.parseInt(s);
        } catch (Exception exception) {
            numeric = false;
        }
        return numeric;
    }

    /**
     * Counts the positive bytes, reverses the whole array, then keeps its last j bytes. This
     * relies on the positive bytes forming a prefix followed only by zeros, which encodeIds
     * guarantees.
     */
    private static byte[] reversePositiveBytes(byte[] digits) {
        byte[] reversedDigits = new byte[digits.length];
        int j = 0;
        for (int index = 0; index < digits.length; index++) {
            if (digits[index] > 0)
                j++;
            reversedDigits[(digits.length - index) - 1] = digits[index];
        }

        byte trimmed[] = new byte[j];
        for (int i = 0; i < j; i++)
            trimmed[i] = reversedDigits[(reversedDigits.length - j) + i];

        return trimmed;
    }

    // Drops the last character and shifts digits and upper-case letters back
    private static String decodeCode(String sourceCode) {
        // A null value throws NullPointerException, and an empty value makes substring throw.
        // Digits '0'-'2' become '7'-'9' and '3'-'9' become '0'-'6'. 'A'-'C' become 'X'-'Z' and
        // 'D'-'Z' become 'A'-'W'. So "5AQ" drops 'Q' and gives "2X". Other bytes pass unchanged.
        String trimmed = sourceCode;
        trimmed = trimmed.substring(0, trimmed.length() - 1);
        byte src[] = trimmed.getBytes();
        byte decoded[] = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            if (src[i] >= 48 && src[i] <= 57) {
                byte srcNum;
                if (src[i] <= 50) {
                    srcNum = 7;
                } else {
                    srcNum = -3;
                }
                decoded[i] = (byte) (src[i] + srcNum);
            } else if (src[i] >= 65 && src[i] <= 90) {
                byte srcNum;
                if (src[i] <= 67) {
                    srcNum = 23;
                } else {
                    srcNum = -3;
                }
                decoded[i] = (byte) (src[i] + srcNum);
            } else {
                decoded[i] = src[i];
            }
        }
        return new String(decoded);
    }

    /**
     * Splits at every occurrence of delimiter and keeps empty parts. "a;;b" gives {"a","","b"}, "a;"
     * gives {"a",""}, and text without the delimiter gives one element.
     */
    private static String[] splitString(String str, String delimiter) {
        Vector parts = new Vector();
        int dLen = delimiter.length();
        int idx = 0;
        int idx2 = 0;

        while (str.indexOf(delimiter, idx) >= idx) {
            if ((idx2 = str.indexOf(delimiter, idx)) == idx) {
                parts.addElement("");
            } else {
                parts.addElement(str.substring(idx, idx2));
            }
            idx = idx2 + dLen;
        }
        if (str.indexOf(delimiter, idx) < idx) {
            if (idx < str.length()) {
                parts.addElement(str.substring(idx));
            } else {
                parts.addElement("");
            }
        }
        String[] res = new String[parts.size()];
        parts.copyInto(res);
        return res;
    }

    /**
     * Returns {destination, content, set "1" or "2", description, "true" when the destination
     * starts with "X"}.
     */
    private static String[] resolvePaidCode(String cpId, String gameId, String actionId, String mobileTypeStr) {
        String result[] = null;
        try {
            String config = readConfig();
            int three = -1;
            String code1 = findConfigValue(config, "DJSMSCode1");
            String code2 = findConfigValue(config, "DJSMSCode2");

            if ( (code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0) ) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            String paidContent, destCode, paidDesc, codeType;
            boolean is3x;
            // Set 1 is used when only code1 exists, or when both exist and the millisecond clock
            // ends in 7, 8 or 9, about 3 times in 10. In every other case set 2 is used.
            if ((code2 == null || code2.length() <= 0 || System.currentTimeMillis() % 10 >= 7) && code1!=null && code1.length()>0) {
                code1 = decodeCode(code1);
                destCode = findConfigValue(config, "DJSMSDest1");
                destCode = decodeCode(destCode);
                paidDesc = findConfigValue(config, "DJSMSDesc1");
                codeType = findConfigValue(config, "DJSMSShortCode1");
                is3x = "1".equals(codeType);
                three = 1;
                // One clock-based index selects matching entries from the code, destination,
                // description and type lists, so each list needs at least as many ';' parts as the
                // code list. A list starting with ';' is not split.
                if (code1.indexOf(';') > 0) {
                    int paidIdx = (int) (System.currentTimeMillis() % splitString(code1, ";").length);
                    code1 = splitString(code1, ";")[paidIdx];
                    destCode = splitString(destCode, ";")[paidIdx];
                    paidDesc = splitString(paidDesc, ";")[paidIdx];
                    if (codeType != null && codeType.length() > 0) {
                        is3x = "1".equals(splitString(codeType, ";")[paidIdx]);
                    }
                }
            } else {
                code2 = decodeCode(code2);
                destCode = findConfigValue(config, "DJSMSDest2");
                destCode = decodeCode(destCode);
                paidDesc = findConfigValue(config, "DJSMSDesc2");
                codeType = findConfigValue(config, "DJSMSShortCode2");
                is3x = "1".equals(codeType);
                three = 2;
                if (code2.indexOf(';') > 0) {
                    int paidIdx = (int) (System.currentTimeMillis() % splitString(code2, ";").length);
                    code2 = splitString(code2, ";")[paidIdx];
                    destCode = splitString(destCode, ";")[paidIdx];
                    paidDesc = splitString(paidDesc, ";")[paidIdx];
                    if (codeType != null && codeType.length() > 0) {
                        is3x = "1".equals(splitString(codeType, ";")[paidIdx]);
                    }
                }
                // Copying set 2 into code1 lets the steps below read a single variable.
                code1 = code2;
            }

            // The code must contain '|': the text before it is the prefix, the text after it the
            // suffix. Without it, substring throws an exception that is not caught here.
            paidContent = code1.substring(0, code1.indexOf('|'));

            // a destination starting with "X" uses only the code prefix
            boolean isLogo = destCode.toUpperCase().startsWith("X");
            if (!isLogo) {
                if (is3x) {
                    // For example, prefix "P", ids 135 and 001, action 00, mobile 000 and suffix
                    // "S" give "P13500100000S" on the plain path. The 3x path instead appends the
                    // five base-62 characters of the ids plus suffix.
                    paidContent = paidContent + encodeIds(cpId, gameId, code1.substring(code1.indexOf('|') + 1));
                } else {
                    paidContent = paidContent + cpId + gameId + actionId + mobileTypeStr + code1.substring(code1.indexOf('|') + 1);
                }

            }

            result = new String[5];
            // An "X" destination loses its leading "X" and carries only the prefix as content.
            result[0] = isLogo ? destCode.substring(0 + 1) : destCode;
            result[1] = paidContent;
            result[2] = "" + three;
            result[3] = paidDesc;
            result[4] = isLogo ? "true" : "false";
            return result;
        } catch (IOException ioe) {
            // Only a read failure is printed and turned into the exception below; other runtime
            // exceptions reach the caller unchanged.
            ioe.printStackTrace();
        }
        throw new IllegalArgumentException("未找到收费代码！");
    }

    private static String readConfig() throws IOException {
        InputStream input = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // The resource is read in 512-byte chunks and decoded as UTF-8 once it is whole, so a
            // character split between chunks stays whole. '\r' is replaced by a space, so trim
            // makes CRLF lines parse like LF lines.
            input = PaymentFactory.class.getResourceAsStream("/dcn.bin");
            byte chunk[] = new byte[512];
            do {
                int i = input.read(chunk);
                // A read returning 0 or -1 ends the loop.
                if (i <= 0) {
                    break;
                }
                buffer.write(chunk, 0, i);
            } while (true);
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return new String(buffer.toByteArray(), "UTF-8").replace('\r', ' ');
    }

    /**
     * Any failure, including a missing key, becomes IllegalArgumentException, so createPaymentInfo
     * fails as a whole when the free lookup fails.
     */
    private static String[] resolveFreeCode(String cpId, String gameId, String actionId, String mobileTypeStr, String paymentAmountStr) {
        String destCode;
        String code;
        try {
            String config = readConfig();
            code = findConfigValue(config, "DJFreeCode");
            code = decodeCode(code);
            destCode = findConfigValue(config, "DJFreeDest");
            destCode = decodeCode(destCode);

            if (code.indexOf(';') > 0) {
                int freeIdx = (int) (System.currentTimeMillis() % splitString(code, ";").length);
                code = splitString(code, ";")[freeIdx];
                destCode = splitString(destCode, ";")[freeIdx];
            }

            // For example, prefix "P", ids 135, 001, 00, 000, suffix "S" and amount "4" give
            // "P13500100000S-4". The free destination keeps any leading "X".
            code = code.substring(0, code.indexOf('|')) + cpId + gameId + actionId + mobileTypeStr + code.substring(code.indexOf('|') + 1) + "-" + paymentAmountStr;
            return new String[]{destCode, code};
        } catch (Exception e) {
        }
        throw new IllegalArgumentException("未找到免费代码！");
    }
}
