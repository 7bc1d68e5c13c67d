/*
 * Builds the full table of countries that Country's lookups search, as a new list of new Country
 * objects on each call. Entries run in alphabetical order of their shown names, and that order
 * decides which entry a dial-code lookup returns when several countries share a number. Several
 * entries carry isdCode 0, which produces the dial code "+0".
 */
package com.jalrono.lib.auth.signup.model;

import java.util.ArrayList;
import java.util.List;

public final class CountryList {

    /**
     * Each call allocates 252 new Country objects, so every Country lookup pays for a full
     * rebuild, and a caller may change the returned list without affecting later calls.
     */
    public static List<Country> getAllCountries() {
        // 242 is only the starting capacity, and the ArrayList grows past it as the remaining
        // entries are added.
        final List<Country> countryList = new ArrayList<Country>(242);
        countryList.add(new Country("af", "Afghanistan", 93));
        // Åland Islands shares 358 with Finland and comes first, so findByDialCode("+358") returns
        // Åland Islands, and Finland is reachable only through findByCountryCode("fi").
        countryList.add(new Country("ax", "\u00c5land Islands", 358));
        countryList.add(new Country("al", "Albania", 355));
        countryList.add(new Country("dz", "Algeria", 213));
        // American Samoa is the first entry with isdCode 1, so findByDialCode("+1") returns it
        // rather than U.S. or Canada; the later +1 entries can be found only by country code.
        countryList.add(new Country("as", "American Samoa", 1));
        countryList.add(new Country("ad", "Andorra", 376));
        countryList.add(new Country("ao", "Angola", 244));
        countryList.add(new Country("ai", "Anguilla", 1));
        // Antarctica is the first entry with isdCode 0, so "+0" resolves to it. Canary Islands,
        // European Union, French Southern Territories, Kosovo and Pitcairn Islands also carry 0
        // and are reachable only by country code.
        countryList.add(new Country("aq", "Antarctica", 0));
        countryList.add(new Country("ag", "Antigua and Barbuda", 1));
        countryList.add(new Country("ar", "Argentina", 54));
        countryList.add(new Country("am", "Armenia", 374));
        countryList.add(new Country("aw", "Aruba", 297));
        // Country codes are written as two lowercase letters, and findByCountryCode ignores case,
        // so "AC" and "ac" both find this entry.
        countryList.add(new Country("ac", "Ascension Island", 247));
        // Australia comes before Christmas Island and Cocos (Keeling) Islands, which also use 61,
        // so "+61" returns Australia.
        countryList.add(new Country("au", "Australia", 61));
        countryList.add(new Country("at", "Austria", 43));
        countryList.add(new Country("az", "Azerbaijan", 994));
        countryList.add(new Country("bs", "Bahamas", 1));
        countryList.add(new Country("bh", "Bahrain", 973));
        countryList.add(new Country("bd", "Bangladesh", 880));
        countryList.add(new Country("bb", "Barbados", 1));
        countryList.add(new Country("by", "Belarus", 375));
        countryList.add(new Country("be", "Belgium", 32));
        countryList.add(new Country("bz", "Belize", 501));
        countryList.add(new Country("bj", "Benin", 229));
        countryList.add(new Country("bm", "Bermuda", 1));
        countryList.add(new Country("bt", "Bhutan", 975));
        countryList.add(new Country("bo", "Bolivia", 591));
        countryList.add(new Country("ba", "Bosnia and Herzegovina", 387));
        countryList.add(new Country("bw", "Botswana", 267));
        countryList.add(new Country("br", "Brazil", 55));
        countryList.add(new Country("io", "British Indian Ocean Territory", 246));
        countryList.add(new Country("vg", "British Virgin Islands", 1));
        countryList.add(new Country("bn", "Brunei", 673));
        countryList.add(new Country("bg", "Bulgaria", 359));
        countryList.add(new Country("bf", "Burkina Faso", 226));
        countryList.add(new Country("bi", "Burundi", 257));
        countryList.add(new Country("kh", "Cambodia", 855));
        countryList.add(new Country("cm", "Cameroon", 237));
        // Canada shares 1 with many entries listed before it, so only findByCountryCode("ca")
        // returns it.
        countryList.add(new Country("ca", "Canada", 1));
        countryList.add(new Country("ic", "Canary Islands", 0));
        countryList.add(new Country("cv", "Cape Verde", 238));
        // Caribbean Netherlands comes before Curaçao and Netherlands Antilles, which also use 599,
        // so "+599" returns Caribbean Netherlands.
        countryList.add(new Country("bq", "Caribbean Netherlands", 599));
        countryList.add(new Country("ky", "Cayman Islands", 1));
        countryList.add(new Country("cf", "Central African Republic", 236));
        countryList.add(new Country("td", "Chad", 235));
        countryList.add(new Country("cl", "Chile", 56));
        countryList.add(new Country("cn", "China", 86));
        countryList.add(new Country("cx", "Christmas Island", 61));
        countryList.add(new Country("cc", "Cocos (Keeling) Islands", 61));
        countryList.add(new Country("co", "Colombia", 57));
        countryList.add(new Country("km", "Comoros", 269));
        countryList.add(new Country("cg", "Congo - Brazzaville", 242));
        countryList.add(new Country("cd", "Congo - Kinshasa", 243));
        countryList.add(new Country("ck", "Cook Islands", 682));
        countryList.add(new Country("cr", "Costa Rica", 506));
        // Non-ASCII letters in names are written as Unicode escapes, and the resulting string
        // holds the actual characters shown to users.
        countryList.add(new Country("ci", "C\u00f4te d\u2019Ivoire", 225));
        countryList.add(new Country("hr", "Croatia", 385));
        countryList.add(new Country("cu", "Cuba", 53));
        countryList.add(new Country("cw", "Cura\u00e7ao", 599));
        countryList.add(new Country("cy", "Cyprus", 357));
        countryList.add(new Country("cz", "Czech Republic", 420));
        countryList.add(new Country("dk", "Denmark", 45));
        countryList.add(new Country("dj", "Djibouti", 253));
        countryList.add(new Country("dm", "Dominica", 1));
        countryList.add(new Country("do", "Dominican Republic", 1));
        countryList.add(new Country("ec", "Ecuador", 593));
        countryList.add(new Country("eg", "Egypt", 20));
        countryList.add(new Country("sv", "El Salvador", 503));
        countryList.add(new Country("gq", "Equatorial Guinea", 240));
        countryList.add(new Country("er", "Eritrea", 291));
        countryList.add(new Country("ee", "Estonia", 372));
        countryList.add(new Country("et", "Ethiopia", 251));
        countryList.add(new Country("eu", "European Union", 0));
        // Falkland Islands comes before South Georgia & South Sandwich Islands, both 500, so
        // "+500" returns the Falklands.
        countryList.add(new Country("fk", "Falkland Islands", 500));
        countryList.add(new Country("fo", "Faroe Islands", 298));
        countryList.add(new Country("fj", "Fiji", 679));
        // Finland's 358 is taken first by Åland Islands, so this entry is reached through its
        // country code "fi".
        countryList.add(new Country("fi", "Finland", 358));
        countryList.add(new Country("fr", "France", 33));
        countryList.add(new Country("gf", "French Guiana", 594));
        countryList.add(new Country("pf", "French Polynesia", 689));
        countryList.add(new Country("tf", "French Southern Territories", 0));
        countryList.add(new Country("ga", "Gabon", 241));
        countryList.add(new Country("gm", "Gambia", 220));
        countryList.add(new Country("ge", "Georgia", 995));
        countryList.add(new Country("de", "Germany", 49));
        countryList.add(new Country("gh", "Ghana", 233));
        countryList.add(new Country("gi", "Gibraltar", 350));
        countryList.add(new Country("gr", "Greece", 30));
        countryList.add(new Country("gl", "Greenland", 299));
        countryList.add(new Country("gd", "Grenada", 1));
        // Guadeloupe comes before Saint Barthélemy and Saint Martin, all 590, so "+590" returns
        // Guadeloupe.
        countryList.add(new Country("gp", "Guadeloupe", 590));
        countryList.add(new Country("gu", "Guam", 1));
        countryList.add(new Country("gt", "Guatemala", 502));
        // Guernsey is the first of four entries with 44, ahead of Isle of Man, Jersey and United
        // Kingdom, so findByDialCode("+44") returns Guernsey.
        countryList.add(new Country("gg", "Guernsey", 44));
        countryList.add(new Country("gn", "Guinea", 224));
        countryList.add(new Country("gw", "Guinea-Bissau", 245));
        countryList.add(new Country("gy", "Guyana", 592));
        countryList.add(new Country("ht", "Haiti", 509));
        countryList.add(new Country("hn", "Honduras", 504));
        countryList.add(new Country("hk", "Hong Kong", 852));
        countryList.add(new Country("hu", "Hungary", 36));
        countryList.add(new Country("is", "Iceland", 354));
        // This entry has the same values as the fallback both lookups build. A real match and a
        // miss therefore look alike by field, but they are different objects, and Country does not
        // override equals.
        countryList.add(new Country("in", "India", 91));
        countryList.add(new Country("id", "Indonesia", 62));
        countryList.add(new Country("ir", "Iran", 98));
        countryList.add(new Country("iq", "Iraq", 964));
        countryList.add(new Country("ie", "Ireland", 353));
        countryList.add(new Country("im", "Isle of Man", 44));
        countryList.add(new Country("il", "Israel", 972));
        countryList.add(new Country("it", "Italy", 39));
        countryList.add(new Country("jm", "Jamaica", 1));
        countryList.add(new Country("jp", "Japan", 81));
        countryList.add(new Country("je", "Jersey", 44));
        countryList.add(new Country("jo", "Jordan", 962));
        // Kazakhstan comes before Russia and both use 7, so "+7" returns Kazakhstan, and Russia is
        // found only with "ru".
        countryList.add(new Country("kz", "Kazakhstan", 7));
        countryList.add(new Country("ke", "Kenya", 254));
        countryList.add(new Country("ki", "Kiribati", 686));
        countryList.add(new Country("xk", "Kosovo", 0));
        countryList.add(new Country("kw", "Kuwait", 965));
        countryList.add(new Country("kg", "Kyrgyzstan", 996));
        countryList.add(new Country("la", "Laos", 856));
        countryList.add(new Country("lv", "Latvia", 371));
        countryList.add(new Country("lb", "Lebanon", 961));
        countryList.add(new Country("ls", "Lesotho", 266));
        countryList.add(new Country("lr", "Liberia", 231));
        countryList.add(new Country("ly", "Libya", 218));
        countryList.add(new Country("li", "Liechtenstein", 423));
        countryList.add(new Country("lt", "Lithuania", 370));
        countryList.add(new Country("lu", "Luxembourg", 352));
        countryList.add(new Country("mo", "Macau", 853));
        countryList.add(new Country("mk", "Macedonia", 389));
        countryList.add(new Country("mg", "Madagascar", 261));
        countryList.add(new Country("mw", "Malawi", 265));
        countryList.add(new Country("my", "Malaysia", 60));
        countryList.add(new Country("mv", "Maldives", 960));
        countryList.add(new Country("ml", "Mali", 223));
        countryList.add(new Country("mt", "Malta", 356));
        countryList.add(new Country("mh", "Marshall Islands", 692));
        countryList.add(new Country("mq", "Martinique", 596));
        countryList.add(new Country("mr", "Mauritania", 222));
        countryList.add(new Country("mu", "Mauritius", 230));
        // Mayotte comes before Réunion and both use 262, so "+262" returns Mayotte.
        countryList.add(new Country("yt", "Mayotte", 262));
        countryList.add(new Country("mx", "Mexico", 52));
        countryList.add(new Country("fm", "Micronesia", 691));
        countryList.add(new Country("md", "Moldova", 373));
        countryList.add(new Country("mc", "Monaco", 377));
        countryList.add(new Country("mn", "Mongolia", 976));
        countryList.add(new Country("me", "Montenegro", 382));
        countryList.add(new Country("ms", "Montserrat", 1));
        // Morocco comes before Western Sahara and both use 212, so "+212" returns Morocco.
        countryList.add(new Country("ma", "Morocco", 212));
        countryList.add(new Country("mz", "Mozambique", 258));
        countryList.add(new Country("mm", "Myanmar (Burma)", 95));
        countryList.add(new Country("na", "Namibia", 264));
        countryList.add(new Country("nr", "Nauru", 674));
        countryList.add(new Country("np", "Nepal", 977));
        countryList.add(new Country("nl", "Netherlands", 31));
        countryList.add(new Country("an", " Netherlands Antilles", 599));
        countryList.add(new Country("nc", "New Caledonia", 687));
        countryList.add(new Country("nz", "New Zealand", 64));
        countryList.add(new Country("ni", "Nicaragua", 505));
        countryList.add(new Country("ne", "Niger", 227));
        countryList.add(new Country("ng", "Nigeria", 234));
        countryList.add(new Country("nu", "Niue", 683));
        countryList.add(new Country("nf", "Norfolk Island", 672));
        countryList.add(new Country("kp", "North Korea", 850));
        countryList.add(new Country("mp", "Northern Mariana Islands", 1));
        // Norway comes before Svalbard and Jan Mayen and both use 47, so "+47" returns Norway.
        countryList.add(new Country("no", "Norway", 47));
        countryList.add(new Country("om", "Oman", 968));
        countryList.add(new Country("pk", "Pakistan", 92));
        countryList.add(new Country("pw", "Palau", 680));
        countryList.add(new Country("ps", "Palestinian Territories", 970));
        countryList.add(new Country("pa", "Panama", 507));
        countryList.add(new Country("pg", "Papua New Guinea", 675));
        countryList.add(new Country("py", "Paraguay", 595));
        countryList.add(new Country("pe", "Peru", 51));
        countryList.add(new Country("ph", "Philippines", 63));
        countryList.add(new Country("pn", "Pitcairn Islands", 0));
        countryList.add(new Country("pl", "Poland", 48));
        countryList.add(new Country("pt", "Portugal", 351));
        countryList.add(new Country("pr", "Puerto Rico", 1));
        countryList.add(new Country("qa", "Qatar", 974));
        countryList.add(new Country("re", "R\u00e9union", 262));
        countryList.add(new Country("ro", "Romania", 40));
        // Reachable only through findByCountryCode("ru"), because Kazakhstan wins the "+7" lookup.
        countryList.add(new Country("ru", "Russia", 7));
        countryList.add(new Country("rw", "Rwanda", 250));
        countryList.add(new Country("bl", "Saint Barth\u00e9lemy", 590));
        // Saint Helena comes before Tristan da Cunha and both use 290, so "+290" returns Saint
        // Helena.
        countryList.add(new Country("sh", "Saint Helena", 290));
        countryList.add(new Country("kn", "Saint Kitts and Nevis", 1));
        countryList.add(new Country("lc", "Saint Lucia", 1));
        countryList.add(new Country("mf", "Saint Martin", 590));
        countryList.add(new Country("pm", "Saint Pierre and Miquelon", 508));
        countryList.add(new Country("ws", "Samoa", 685));
        countryList.add(new Country("sm", "San Marino", 378));
        countryList.add(new Country("st", "S\u00e3o Tom\u00e9 and Pr\u00edncipe", 239));
        countryList.add(new Country("sa", "Saudi Arabia", 966));
        countryList.add(new Country("sn", "Senegal", 221));
        countryList.add(new Country("rs", "Serbia", 381));
        countryList.add(new Country("sc", "Seychelles", 248));
        countryList.add(new Country("sl", "Sierra Leone", 232));
        countryList.add(new Country("sg", "Singapore", 65));
        countryList.add(new Country("sx", "Sint Maarten", 1));
        countryList.add(new Country("sk", "Slovakia", 421));
        countryList.add(new Country("si", "Slovenia", 386));
        countryList.add(new Country("sb", "Solomon Islands", 677));
        countryList.add(new Country("so", "Somalia", 252));
        countryList.add(new Country("za", "South Africa", 27));
        countryList.add(new Country("gs", "South Georgia & South Sandwich Islands", 500));
        countryList.add(new Country("kr", " South Korea", 82));
        countryList.add(new Country("ss", "South Sudan", 211));
        countryList.add(new Country("es", "Spain", 34));
        countryList.add(new Country("lk", "Sri Lanka", 94));
        countryList.add(new Country("vc", "St. Vincent & Grenadines", 1));
        countryList.add(new Country("sd", "Sudan", 249));
        countryList.add(new Country("sr", "Suriname", 597));
        countryList.add(new Country("sj", "Svalbard and Jan Mayen", 47));
        countryList.add(new Country("sz", "Swaziland", 268));
        countryList.add(new Country("se", "Sweden", 46));
        countryList.add(new Country("ch", "Switzerland", 41));
        countryList.add(new Country("sy", "Syria", 963));
        countryList.add(new Country("tw", "Taiwan", 886));
        countryList.add(new Country("tj", "Tajikistan", 992));
        countryList.add(new Country("tz", "Tanzania", 255));
        countryList.add(new Country("th", "Thailand", 66));
        countryList.add(new Country("tl", "Timor-Leste", 670));
        countryList.add(new Country("tg", "Togo", 228));
        countryList.add(new Country("tk", "Tokelau", 690));
        countryList.add(new Country("to", "Tonga", 676));
        countryList.add(new Country("tt", "Trinidad and Tobago", 1));
        // Sorted by its name after Trinidad and Tobago, though its code "ta" would place it
        // elsewhere, because list order follows names, not codes.
        countryList.add(new Country("ta", "Tristan da Cunha", 290));
        countryList.add(new Country("tn", "Tunisia", 216));
        countryList.add(new Country("tr", "Turkey", 90));
        countryList.add(new Country("tm", "Turkmenistan", 993));
        countryList.add(new Country("tc", "Turks and Caicos Islands", 1));
        countryList.add(new Country("tv", "Tuvalu", 688));
        // U.S. is placed by its shown name under U, after American Samoa, Canada and the other +1
        // entries, so only findByCountryCode("us") returns it.
        countryList.add(new Country("us", "U.S.", 1));
        countryList.add(new Country("vi", "U.S. Virgin Islands", 1));
        countryList.add(new Country("ug", "Uganda", 256));
        countryList.add(new Country("ua", "Ukraine", 380));
        countryList.add(new Country("ae", "United Arab Emirates", 971));
        // Reachable only through findByCountryCode("gb"), since Guernsey wins the "+44" lookup.
        countryList.add(new Country("gb", "United Kingdom", 44));
        countryList.add(new Country("uy", "Uruguay", 598));
        countryList.add(new Country("uz", "Uzbekistan", 998));
        countryList.add(new Country("vu", "Vanuatu", 678));
        countryList.add(new Country("va", "Vatican City", 379));
        countryList.add(new Country("ve", "Venezuela", 58));
        countryList.add(new Country("vn", "Vietnam", 84));
        countryList.add(new Country("wf", "Wallis and Futuna", 681));
        countryList.add(new Country("eh", "Western Sahara", 212));
        countryList.add(new Country("ye", "Yemen", 967));
        countryList.add(new Country("zm", "Zambia", 260));
        // The last entry added. The list is returned exactly as built, without sorting or removal,
        // so the insertion order above is the order every lookup scans.
        countryList.add(new Country("zw", "Zimbabwe", 263));
        return countryList;
    }
}
