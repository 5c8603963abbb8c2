/*
 * Maps a three-letter currency code to a short display symbol through one large string switch, and
 * falls back to returning the code itself when no case matches. The single static method keeps no
 * state. Callers cannot always tell from the result whether a code was recognised, because several
 * cases return their own code. Many different codes also share one symbol, such as the dollar
 * sign.
 */
package com.ixrirel.subscription;

import android.text.Html;

/**
 * Has no fields, and its one member is static, so nothing needs to be constructed to use it.
 */
public class CurrencySymbols {
    /**
     * Despite the parameter name, the value is compared against currency codes such as USD or EUR.
     * A String switch matches with equals, so matching is exact and case-sensitive: usd, or a code
     * with surrounding spaces, misses every case and is returned unchanged. Passing null throws
     * NullPointerException, because switching on a null String does.
     */
    public static String getCurrencySymbol(String countryCode) {
        // Every branch assigns this, including default, so the single return at the end compiles
        // without an initial value.
        String currencySymbol;
        switch (countryCode) {
            // Each case sets the symbol and then breaks. Without the break, control would fall
            // through and overwrite the symbol with the next case's value, so new entries must
            // follow the same pattern. The alphabetical order is only for reading and has no
            // effect on matching.
            case "AED":
                currencySymbol = "د.إ";
                break;
            case "AFN":
                currencySymbol = "؋";
                break;
            case "ALL":
                currencySymbol = "Lek";
                break;
            case "AMD":
                // Some codes map to themselves, which gives the same output as an unknown code
                // would: AMD returns AMD whether or not this case exists.
                currencySymbol = "AMD";
                break;
            case "ANG":
                currencySymbol = "ƒ";
                break;
            case "AOA":
                currencySymbol = "Kz";
                break;
            // Many codes share the dollar sign, so the symbol alone does not identify the
            // currency; ARS, AUD and USD all return $. A caller that must tell them apart has to
            // keep the code alongside the symbol.
            case "ARS":
                currencySymbol = "$";
                break;
            case "AUD":
                currencySymbol = "$";
                break;
            case "AWG":
                currencySymbol = "ƒ";
                break;
            case "AZN":
                currencySymbol = "ман";
                break;
            case "BAM":
                currencySymbol = "KM";
                break;
            case "BBD":
                currencySymbol = "$";
                break;
            case "BDT":
                currencySymbol = "৳";
                break;
            case "BGN":
                // BGN, KGS, KZT and UZS all return this same text.
                currencySymbol = "лв";
                break;
            case "BIF":
                currencySymbol = "FBu";
                break;
            case "BMD":
                currencySymbol = "$";
                break;
            case "BND":
                currencySymbol = "$";
                break;
            case "BOB":
                currencySymbol = "$";
                break;
            case "BRL":
                currencySymbol = "$";
                break;
            case "BSD":
                currencySymbol = "$";
                break;
            case "BWP":
                currencySymbol = "P";
                break;
            case "BZD":
                currencySymbol = "$";
                break;
            case "CAD":
                currencySymbol = "$";
                break;
            case "CDF":
                currencySymbol = "FC";
                break;
            case "CHF":
                currencySymbol = "CHF";
                break;
            case "CLP":
                currencySymbol = "$";
                break;
            case "CNY":
                // CNY and JPY return the same character.
                currencySymbol = "¥";
                break;
            case "COP":
                currencySymbol = "$";
                break;
            case "CRC":
                currencySymbol = "₡";
                break;
            case "CVE":
                currencySymbol = "$";
                break;
            case "CZK":
                currencySymbol = "Kč";
                break;
            case "DJF":
                currencySymbol = "Fdj";
                break;
            case "DKK":
                currencySymbol = "kr";
                break;
            case "DOP":
                currencySymbol = "$";
                break;
            case "DZD":
                currencySymbol = "دج";
                break;
            case "EGP":
                // EGP shares this symbol with FKP, GBP, GIP, LBP and SHP.
                currencySymbol = "£";
                break;
            case "ETB":
                currencySymbol = "ብር";
                break;
            case "EUR":
                currencySymbol = "€";
                break;
            case "FJD":
                currencySymbol = "$";
                break;
            case "FKP":
                currencySymbol = "£";
                break;
            case "GBP":
                currencySymbol = "£";
                break;
            case "GEL":
                currencySymbol = "ლ";
                break;
            case "GIP":
                currencySymbol = "£";
                break;
            case "GMD":
                currencySymbol = "D";
                break;
            case "GNF":
                currencySymbol = "FG";
                break;
            case "GTQ":
                currencySymbol = "Q";
                break;
            case "GYD":
                currencySymbol = "$";
                break;
            case "HKD":
                currencySymbol = "$";
                break;
            case "HNL":
                // HNL and MDL both return L.
                currencySymbol = "L";
                break;
            case "HRK":
                currencySymbol = "kn";
                break;
            case "HTG":
                currencySymbol = "G";
                break;
            case "HUF":
                currencySymbol = "Ft";
                break;
            case "IDR":
                currencySymbol = "Rp";
                break;
            case "ILS":
                currencySymbol = "₪";
                break;
            case "INR":
                currencySymbol = "₹";
                break;
            case "ISK":
                currencySymbol = "kr";
                break;
            case "JMD":
                currencySymbol = "J$";
                break;
            case "JPY":
                currencySymbol = "¥";
                break;
            case "KES":
                currencySymbol = "KES";
                break;
            case "KGS":
                currencySymbol = "лв";
                break;
            case "KHR":
                currencySymbol = "៛";
                break;
            case "KMF":
                currencySymbol = "CF";
                break;
            case "KRW":
                currencySymbol = "₩";
                break;
            case "KYD":
                currencySymbol = "$";
                break;
            case "KZT":
                currencySymbol = "лв";
                break;
            case "LAK":
                currencySymbol = "₭";
                break;
            case "LBP":
                currencySymbol = "£";
                break;
            case "LKR":
                // LKR, MUR, NPR, PKR and SCR all return this character.
                currencySymbol = "₨";
                break;
            case "LRD":
                currencySymbol = "$";
                break;
            case "LSL":
                currencySymbol = "LSL";
                break;
            case "MAD":
                // The only case that builds its value at call time. Android's Html.fromHtml parses
                // the HTML numeric character references, and the result is turned into a plain
                // String. This branch therefore needs the Android framework and allocates on each
                // call, while every other case returns a constant literal.
                currencySymbol = Html.fromHtml("&#x2e;&#x62f;&#x2e;&#x645;").toString();
                break;
            case "MDL":
                currencySymbol = "L";
                break;
            case "MGA":
                currencySymbol = "MGA";
                break;
            case "MKD":
                currencySymbol = "ден";
                break;
            case "MMK":
                currencySymbol = "K";
                break;
            case "MNT":
                currencySymbol = "₮";
                break;
            case "MOP":
                currencySymbol = "$";
                break;
            case "MRO":
                currencySymbol = "UM";
                break;
            case "MUR":
                currencySymbol = "₨";
                break;
            case "MVR":
                currencySymbol = "Rf";
                break;
            case "MWK":
                currencySymbol = "MK";
                break;
            case "MXN":
                currencySymbol = "$";
                break;
            case "MYR":
                currencySymbol = "RM";
                break;
            case "MZN":
                currencySymbol = "MT";
                break;
            case "NAD":
                currencySymbol = "$";
                break;
            case "NGN":
                currencySymbol = "₦";
                break;
            case "NIO":
                currencySymbol = "C$";
                break;
            case "NOK":
                currencySymbol = "kr";
                break;
            case "NPR":
                currencySymbol = "₨";
                break;
            case "NZD":
                currencySymbol = "$";
                break;
            case "PAB":
                currencySymbol = "B/.";
                break;
            case "PEN":
                currencySymbol = "S/.";
                break;
            case "PGK":
                currencySymbol = "K";
                break;
            case "PHP":
                currencySymbol = "₱";
                break;
            case "PKR":
                currencySymbol = "₨";
                break;
            case "PLN":
                currencySymbol = "zł";
                break;
            case "PYG":
                currencySymbol = "Gs";
                break;
            case "QAR":
                // QAR, SAR and YER share this one character, so they cannot be told apart after
                // lookup.
                currencySymbol = "﷼";
                break;
            case "RON":
                currencySymbol = "lei";
                break;
            case "RSD":
                currencySymbol = "Дин.";
                break;
            case "RUB":
                currencySymbol = "руб";
                break;
            case "SAR":
                currencySymbol = "﷼";
                break;
            case "SBD":
                currencySymbol = "$";
                break;
            case "SCR":
                currencySymbol = "₨";
                break;
            case "SEK":
                currencySymbol = "kr";
                break;
            case "SGD":
                currencySymbol = "$";
                break;
            case "SHP":
                currencySymbol = "£";
                break;
            case "SLL":
                currencySymbol = "Le";
                break;
            case "SOS":
                currencySymbol = "S";
                break;
            case "SRD":
                currencySymbol = "$";
                break;
            case "STD":
                currencySymbol = "Db";
                break;
            case "SVC":
                currencySymbol = "$";
                break;
            case "SZL":
                currencySymbol = "E";
                break;
            case "THB":
                currencySymbol = "฿";
                break;
            case "TJS":
                currencySymbol = "TJS";
                break;
            case "TOP":
                currencySymbol = "$";
                break;
            case "TRY":
                currencySymbol = "₺";
                break;
            case "TTD":
                currencySymbol = "$";
                break;
            case "TWD":
                currencySymbol = "$";
                break;
            case "TZS":
                currencySymbol = "TSh";
                break;
            case "UAH":
                currencySymbol = "₴";
                break;
            case "UGX":
                currencySymbol = "UGX";
                break;
            case "USD":
                currencySymbol = "$";
                break;
            case "UYU":
                currencySymbol = "$U";
                break;
            case "UZS":
                currencySymbol = "лв";
                break;
            case "VND":
                currencySymbol = "₫";
                break;
            case "VUV":
                currencySymbol = "VT";
                break;
            case "WST":
                currencySymbol = "$";
                break;
            case "XAF":
                currencySymbol = "FCFA";
                break;
            case "XOF":
                currencySymbol = "XOF";
                break;
            case "XPF":
                currencySymbol = "F";
                break;
            case "YER":
                currencySymbol = "﷼";
                break;
            case "ZAR":
                currencySymbol = "R";
                break;
            case "ZMW":
                currencySymbol = "ZK";
                break;
            // A code with no case is returned as given, so EUR gives € while XYZ gives XYZ. No
            // branch yields null, because a null input has already thrown at the switch.
            default:
                currencySymbol = countryCode;
                break;
        }
        // The single exit point returns whatever value the matched branch stored.
        return currencySymbol;
    }
}
