/*
 * Holds sample JSON documents as public static String fields that any code can read or reassign,
 * since none is final. One is a two-level tree of titled groups holding titled text items. Another
 * is a flat object mixing a number, a string and a string array.
 */
package com.valbedex.magiclist;

public class Resources
{

    public static String json = "";
    /**
     * The "all" array holds four groups, each with a "title" and a "children" array of leaves
     * carrying "title", "text" and an empty "children". The third entry is an empty object with
     * neither key, so a reader walking this tree must handle absent fields. The \/ escapes decode
     * to a plain slash.
     */
    public static String json3 =
            "{\"all\":[" +
                 "{\"children\":[" +
                    "{\"children\":[]," +
                        "\"text\":\"Тыц-пыц!\"," +
                        "\"title\":\"Просто так\"}" +
                    "]," +
                    "\"title\":\"Атаата\"}," +
                "{\"children\":[" +
                    "{\"children\":[]," +
                      "\"text\":\"Столько\"," +
                      "\"title\":\"Сколько стоит 1\"}," +
                    "{\"children\":[]," +
                       "\"text\":\"Столько\"," +
                       "\"title\":\"Сколько стоит 2\"}" +
                    "]," +
                    "\"title\":\"Вопросы по цене\"}," +
                "{}," +
                    "{\"children\":[" +
                       "{\"children\":[]," +
                          "\"text\":\"Тыщ-пыщ\"," +
                          "\"title\":\"Специфический для sms-tx\"}," +
                       "{\"children\":[]," +
                          "\"text\":\"Без категорий\"," +
                          "\"title\":\"Просто шаблон\"}," +
                       "{\"children\":[]," +
                          "\"text\":\"Тарифы по На связи вы найдете здесь http:\\/\\/tariffs.example\\/price и в личном кабинете в разделе Мой Тариф. Первые 2 недели услуга работает бесплатно для 1 сайта, доступен для теста полный функционал.\"," +
                           "\"title\":\"тарифы На связи\"}" +
                           "]," +
                           "\"title\":\"Вне категории\"" +
                           "}" +
                           "]" +
                           "}";


    /**
     * One level deep: "age" parses as an integer, "name" as a string and "messages" as an array of
     * three strings.
     */
    public static String json4 =
            "{" +
                "\"age\":100," +
                "\"name\":\"demo.example\"," +
                "\"messages\":[\"msg 1\",\"msg 2\",\"msg 3\"]" +
            "}";

}
