/*
 * Holds the user's filter and sort choices for rated network rows kept as JSON objects, and turns
 * a JSON array of them into a filtered, sorted list. apply reads the instance fields, keeps each
 * row that passes every active condition, then orders the kept rows by the chosen key and breaks
 * ties by larger sample, then ascending asn. The static helpers supply the country picker values,
 * verdict labels and the natural name ordering used by the name sort.
 */
package ru.alvitor.tspuchecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class RatingFilters {
    /**
     * VERDICTS and LABELS are parallel by index; index 0, the empty verdict, means no verdict
     * filter and is skipped by verdictLabel.
     */
    static final String[] VERDICTS={"","recommended","good","average","risky","insufficient"};
    static final String[] LABELS={"Все оценки","Рекомендуем","Хороший выбор","Средне","С осторожностью","Мало данных"};
    static final String[] SORTS={"score","availability","lists","sample","name"};
    String query="",country="",verdict="";
    String sort="score";
    int minimum=0,pageSize=30;
    boolean foreignOnly=true,hostingOnly=true;

    /**
     * Each filter that differs from its default adds one, while foreignOnly, hostingOnly and
     * pageSize are not counted; for example query "as" with sort "name" gives 2.
     */
    int activeCount(){
        return (query.isEmpty()?0:1)+(country.isEmpty()?0:1)+(verdict.isEmpty()?0:1)+(minimum==0?0:1)+(sort.equals("score")?0:1);
    }

    /**
     * Any value not in VERDICTS, including the empty string, falls back to the label at the last
     * index.
     */
    static String verdictLabel(String value){
        for(int i=1;i<VERDICTS.length;i++) if(VERDICTS[i].equals(value)) return LABELS[i];
        return "Мало данных";
    }

    /**
     * A missing field gives an empty string, and a value like "ru " becomes "RU", so comparisons
     * with the country filter are exact.
     */
    static String country(JSONObject row){return row.optString("country").trim().toUpperCase(Locale.ROOT);}

    static String[] countries(JSONArray rows){
        // The TreeSet sorts and removes duplicates; the empty string added first sorts ahead of
        // every code and stands for all countries.
        TreeSet<String> values=new TreeSet<>();
        values.add("");
        if(rows!=null) for(int i=0;i<rows.length();i++){
            JSONObject row=rows.optJSONObject(i);
            if(row!=null && !country(row).isEmpty()) values.add(country(row));
        }
        return values.toArray(new String[0]);
    }

    List<JSONObject> apply(JSONArray source){
        ArrayList<JSONObject> rows=new ArrayList<>();
        String needle=query.trim().toLowerCase(Locale.ROOT);
        if(source!=null) for(int i=0;i<source.length();i++){
            JSONObject row=source.optJSONObject(i);
            if(row==null) continue;
            String rowCountry=country(row);
            // The search text holds name, provider, website, "AS" plus the asn and the bare asn,
            // so for asn 13 both "as13" and "13" match.
            String text=(row.optString("name")+" "+row.optString("provider")+" "+row.optString("website_url")+" AS"+row.optString("asn")+" "+row.optString("asn")).toLowerCase(Locale.ROOT);
            // Each clause passes when its filter is off. A row without foreign_owner counts as
            // foreign only if its country is non-blank and not "RU". Rows lacking is_hosting and
            // cdn pass the hosting filter.
            if((needle.isEmpty()||text.contains(needle))
                    &&(country.isEmpty()||country.equals(rowCountry))
                    &&(verdict.isEmpty()||verdict.equals(row.optString("verdict")))
                    &&row.optInt("sample")>=minimum
                    &&(!foreignOnly||row.optBoolean("foreign_owner",!rowCountry.isEmpty()&&!rowCountry.equals("RU")))
                    &&(!hostingOnly||(row.optBoolean("is_hosting",true)&&!row.optBoolean("cdn",false)))) rows.add(row);
        }
        // Numeric keys sort descending with null or missing values mapped to -1 so they land last;
        // list_share sorts ascending with missing mapped to 101, after any share up to 100.
        rows.sort((left,right)->{
            int order;
            switch(sort){
                case "regional": order=Double.compare(ratio(right),ratio(left)); break;
                case "lists": order=Double.compare(left.isNull("list_share")?101:left.optDouble("list_share",101),right.isNull("list_share")?101:right.optDouble("list_share",101)); break;
                case "name": order=naturalCompare(left.optString("name"),right.optString("name")); break;
                case "sample": order=Integer.compare(right.optInt("sample"),left.optInt("sample")); break;
                case "availability": order=Double.compare(right.isNull("availability")?-1:right.optDouble("availability",-1),left.isNull("availability")?-1:left.optDouble("availability",-1)); break;
                default: order=Double.compare(right.isNull("score")?-1:right.optDouble("score",-1),left.isNull("score")?-1:left.optDouble("score",-1));
            }
            // ties: larger sample first, then ascending ASN
            if(order==0) order=Integer.compare(right.optInt("sample"),left.optInt("sample"));
            if(order!=0) return order;
            // The final ascending asn comparison gives rows that tie on key and sample a fixed
            // order.
            return Long.compare(left.optLong("asn"),right.optLong("asn"));
        });
        return rows;
    }

    /**
     * Gives the share of unavailable results, for example 2 of 8 is 0.25; below 5 samples it
     * returns -1 so the row ranks last in a descending sort.
     */
    static double ratio(JSONObject row){
        return row.optInt("sample")<5?-1:row.optInt("unavailable")/(double)row.optInt("sample");
    }

    // case-insensitive comparison that orders digit runs by numeric value
    static int naturalCompare(String left,String right){
        int leftIndex=0,rightIndex=0;
        while(leftIndex<left.length()&&rightIndex<right.length()){
            char a=left.charAt(leftIndex),b=right.charAt(rightIndex);
            if(a>='0'&&a<='9'&&b>='0'&&b<='9'){
                int leftEnd=leftIndex;while(leftEnd<left.length()&&Character.isDigit(left.charAt(leftEnd)))leftEnd++;
                int rightEnd=rightIndex;while(rightEnd<right.length()&&Character.isDigit(right.charAt(rightEnd)))rightEnd++;
                // Digit runs are compared as BigInteger, so "item9" sorts before "item10" and long
                // runs cannot overflow; equal values such as "07" and "7" continue past the run.
                int result=new java.math.BigInteger(left.substring(leftIndex,leftEnd)).compareTo(new java.math.BigInteger(right.substring(rightIndex,rightEnd)));
                if(result!=0) return result;
                leftIndex=leftEnd;rightIndex=rightEnd;
            }else{
                int result=Character.compare(Character.toLowerCase(a),Character.toLowerCase(b));
                if(result!=0) return result;
                leftIndex++;rightIndex++;
            }
        }
        // When one side runs out, the one with less remaining text sorts first, so "a" precedes
        // "a1".
        return Integer.compare(left.length()-leftIndex,right.length()-rightIndex);
    }
}
