// Stand-in for the chat service the app talks to: the methods posted to /LAPI/me-talk/api.php
// (single "method=" and batched "methods="), each answer computed from the request and the server's state.
package com.garbenia.metalk.standin;

import com.garbenia.metalk.standin.StandInServer.Op;
import com.garbenia.metalk.standin.StandInServer.Site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.garbenia.metalk.standin.Json.map;
import static com.garbenia.metalk.standin.StandInServer.err;
import static com.garbenia.metalk.standin.StandInServer.fmt;
import static com.garbenia.metalk.standin.StandInServer.list;
import static com.garbenia.metalk.standin.StandInServer.lnum;
import static com.garbenia.metalk.standin.StandInServer.m;
import static com.garbenia.metalk.standin.StandInServer.msgs;
import static com.garbenia.metalk.standin.StandInServer.num;
import static com.garbenia.metalk.standin.StandInServer.out;
import static com.garbenia.metalk.standin.StandInServer.parseDate;
import static com.garbenia.metalk.standin.StandInServer.str;
import static com.garbenia.metalk.standin.StandInServer.ud;

/**
 * Answers each API call from the shared state of the StandInServer it is built with, and reports
 * changes to the operators' devices through s.emit. handle parses the form's p as JSON and runs
 * one method, or a batch in which each inner p takes the outer p's keys only where it lacks them;
 * each result is stored under its batch key, and a step with breakOnError 1 whose code is not 1
 * ends the batch. call holds s's lock for the whole call, and returns a queued failNext error for
 * that method name once, without running the method. dispatch runs auth first for every method,
 * operatorAuth included. Any Fail thrown along the way becomes err with its text, while ok answers
 * with code 1 plus the given key/value pairs.
 */
final class Api {
    private static final class Fail extends RuntimeException {
        Fail(String descr) {
            super(descr);
        }
    }

    /** Keys of p that are not visitor fields in changeClientDescrByOperator. */
    private static final Set<String> NOT_FIELDS = Set.of("username", "allowEmpty", "login", "password", "platform", "token", "lang");
    private static final Set<String> FIELDS = Set.of("descr", "phone", "email", "skype", "questionCategory", "flag");

    private final StandInServer s;

    Api(StandInServer s) {
        this.s = s;
    }

    /** One form body: a single method, or a batch whose outer p (the credentials) fills each inner p. */
    Map<String, Object> handle(Map<String, String> form) {
        Map<String, Object> outer = Json.obj(form.getOrDefault("p", "{}"));
        if (outer == null) return err("Параметр p не JSON");
        if (!form.containsKey("methods")) return call(form.getOrDefault("method", ""), outer);
        Map<String, Object> batch = Json.obj(form.get("methods"));
        if (batch == null || batch.isEmpty()) return err("Параметр methods не JSON");
        Map<String, Object> res = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : batch.entrySet()) {
            Map<String, Object> one = m(e.getValue());
            Map<String, Object> p = new LinkedHashMap<>(m(one.get("p")));
            outer.forEach(p::putIfAbsent);
            Map<String, Object> r = call(str(one.get("method")), p);
            res.put(e.getKey(), r);
            if (num(one.get("breakOnError"), 0) == 1 && num(r.get("code"), 0) != 1) break;
        }
        return res;
    }

    private Map<String, Object> call(String method, Map<String, Object> p) {
        synchronized (s) {
            if (s.failNext.containsKey(method)) return err(s.failNext.remove(method));
            try {
                return dispatch(method, p);
            } catch (Fail f) {
                return err(f.getMessage());
            }
        }
    }

    private Map<String, Object> dispatch(String method, Map<String, Object> p) {
        Op op = auth(p);
        if (method.equals("operatorAuth")) return operatorAuth(op, p);
        switch (method) {
            case "checkToken":
                if (op.token == null) op.token = need(p, "token");  // no session (the stand-in restarted): the device's token
                if (!op.token.equals(str(p.get("token")))) throw new Fail("Токен недействителен");
                return ok("comet", map("time", String.valueOf(s.lastTick())), "storedOperatorStatus", op.status);
            case "clientsWithNewMessages": return clientsWithNewMessages(op, p);
            case "massGetHistory": return massGetHistory(op, p);
            case "subscribeOnUsers":
            case "unsubscribeFromUsers": {
                List<Object> users = list(p.get("users"));
                if (users.isEmpty()) throw new Fail("Не указаны users");
                for (Object u : users)
                    if (method.startsWith("sub")) op.subs.add(str(visitor(op, str(u)).get("username")));
                    else op.subs.remove(str(u));
                return ok();
            }
            case "setOperatorStatus": {
                int st = num(p.get("status"), -100);
                if (st < -1 || st > 1) throw new Fail("Неверный статус");
                op.status = st;
                s.emit(Set.of(op.jabber), map("action", "operatorStatusChangedInAnotherApp", "token", str(p.get("token")), "status", st));
                s.onlineChanged(op);
                return ok();
            }
            case "operatorLogout":
                if (str(p.get("token")).equals(op.token)) {
                    op.token = null;
                    op.online = false;
                    s.onlineChanged(op);
                }
                return ok();
            case "saveToken":
                if (!str(p.get("token")).isEmpty()) op.token = str(p.get("token"));
                op.tokenParams = m(p.get("params"));
                return ok();
            case "loadOnlineUsers": {
                Map<String, Object> bySite = new LinkedHashMap<>();
                for (Site site : sitesOf(op)) {
                    Map<String, Object> users = new LinkedHashMap<>();
                    for (Map<String, Object> v : s.visitors.values())
                        if (site.id.equals(v.get("siteID")) && num(v.get("online"), 0) == 1) users.put(str(v.get("username")), ud(v));
                    bySite.put(site.id, users);
                }
                return ok("sites", bySite);
            }
            case "getHistory": return getHistory(op, p);
            case "getLastChats": return getLastChats(op, p);
            case "sendMessageToClient": {
                Map<String, Object> v = visitor(op, str(p.get("user")));
                Map<String, Object> msg = operatorWrites(op, v, "", need(p, "text"), p, !"1".equals(str(p.get("writeMessageToSenderChannel"))));
                solved(op, v);
                return ok("id", msg.get("id"));
            }
            case "changeClientDescrByOperator": return changeClient(op, p);
            case "setBan": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                paidOnly(v);
                String ban = str(p.get("ban"));
                if (!ban.equals("0") && !ban.equals("1")) throw new Fail("ban: 0 или 1");
                v.put("ban", ban);
                updated(v);
                return ok();
            }
            case "forwardUser": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                paidOnly(v);
                Op to = s.ops.get(str(p.get("operator")));
                if (to == null || to == op || !s.siteOf(v).ops.contains(to.jabber)) throw new Fail("Нельзя передать диалог этому оператору");
                v.put("_operator", to.jabber);
                operatorWrites(op, v, "forward", "Диалог передан оператору " + to.fio, p, false);
                s.emit(Set.of(to.jabber), map("action", "loadHistory", "userdata", ud(v), "username", v.get("username")));
                return ok();
            }
            case "emailExport": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                String email = need(p, "email");
                if (!email.contains("@")) throw new Fail("Неверный e-mail");
                record(v, "_exports", map("email", email, "dt", fmt(System.currentTimeMillis()), "messages", msgs(v).size()));
                return ok();
            }
            case "deleteMessage": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                Map<String, Object> msg = ownMessage(v, str(p.get("id")));
                msgs(v).remove(msg);
                s.emit(s.siteOf(v).ops, map("action", "deleteMessage", "username", v.get("username"), "id", msg.get("id")));
                return ok();
            }
            case "editMessage": {
                String text = need(p, "text");
                for (Site site : sitesOf(op))
                    for (Map<String, Object> v : s.visitors.values())
                        if (site.id.equals(v.get("siteID")) && find(v, str(p.get("id"))) != null) {
                            Map<String, Object> msg = ownMessage(v, str(p.get("id")));
                            msg.put("text", text);
                            s.emit(site.ops, map("action", "editMessage", "username", v.get("username"), "id", msg.get("id"), "text", text));
                            return ok();
                        }
                throw new Fail("Сообщение не найдено");
            }
            case "sendEmail":
            case "sendSMS": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                boolean mail = method.equals("sendEmail");
                if (str(v.get(mail ? "email" : "phone")).isEmpty()) throw new Fail(mail ? "У посетителя нет e-mail" : "У посетителя нет телефона");
                if (!mail && !list(s.data.get("sources")).contains(str(p.get("source")))) throw new Fail("Неизвестный номер отправителя");
                Map<String, Object> msg = operatorWrites(op, v, mail ? "email" : "sms", need(p, "text"), p, false);
                msg.put("_source", str(p.get("source")));
                if ("1".equals(str(p.get("finish")))) solved(op, v);
                return ok("id", msg.get("id"));
            }
            case "sendComment": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                Map<String, Object> msg = operatorWrites(op, v, "operatorComment", need(p, "text"), p, false);
                if ("1".equals(str(p.get("finish")))) solved(op, v);
                return ok("id", msg.get("id"));
            }
            case "finishNotAnswered":
            case "ritoricQuestion":
                solved(op, visitor(op, str(p.get("username"))));
                return ok();
            case "finishAllNotAnswered": {
                int n = 0;
                for (Site site : sitesOf(op))
                    for (Map<String, Object> v : s.visitors.values())
                        if (site.id.equals(v.get("siteID")) && solved(op, v)) n++;
                return ok("count", n);
            }
            case "saveMessageTemplate":
            case "removeMessageTemplate": return template(op, p, method.startsWith("save"));
            case "sendTabByOperator": return sendTab(op, p);
            case "requestRateFromUser": {
                Map<String, Object> v = visitor(op, str(p.get("user")));
                paidOnly(v);
                v.put("_rateRequested", fmt(System.currentTimeMillis()));
                operatorWrites(op, v, "autoMessage", "Пожалуйста, оцените работу оператора", p, false);
                return ok();
            }
            case "createNotification": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                paidOnly(v);
                int h = num(p.get("hour"), -1), mi = num(p.get("minute"), -1);
                String date = str(p.get("date"));
                if (!date.matches("\\d\\d\\.\\d\\d\\.\\d{4}") || parseDate(date) < 0 || h < 0 || h > 23 || mi < 0 || mi > 59)
                    throw new Fail("Неверные дата или время напоминания");
                String when = String.format("%s %02d:%02d", date, h, mi);
                record(v, "_reminders", map("when", when, "utc", str(p.get("utc")), "text", str(p.get("text")), "operator", op.jabber));
                return ok("descr", "Напоминание создано на " + when);
            }
            case "closeDialog": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                if (m(v.get("dialog")).isEmpty()) throw new Fail("Диалог уже закрыт");
                v.put("dialog", new LinkedHashMap<>());
                solved(op, v);
                s.emit(s.siteOf(v).ops, map("action", "allMessagesReaded", "username", v.get("username"), "close", 1));
                return ok("descr", "Диалог закрыт");
            }
            case "sendToCrm": {
                Map<String, Object> v = visitor(op, str(p.get("username")));
                if (num(m(s.siteOf(v).raw.get("crm")).get("manualExport"), 0) != 1) throw new Fail("Выгрузка в CRM не настроена");
                v.put("_crm", fmt(System.currentTimeMillis()));
                return ok();
            }
            case "openClientByCc":
            case "openClientByUsername": {
                String key = method.endsWith("Cc") ? "cc" : "username";
                for (Map<String, Object> v : s.visitors.values())
                    if (str(v.get(key)).equals(str(p.get(key))) && s.siteOf(v).ops.contains(op.jabber)) return ok("userdata", ud(v));
                throw new Fail("Посетитель не найден");
            }
            case "getVisitedPages": {
                List<Map<String, Object>> pages = StandInServer.pages(visitor(op, str(p.get("username"))));
                List<Object> lim = list(p.get("limit"));  // [offset, count] or [count]
                int from = Math.min(pages.size(), lim.size() > 1 ? Math.max(0, num(lim.get(0), 0)) : 0);
                int n = lim.isEmpty() ? 50 : Math.max(0, num(lim.get(lim.size() - 1), 50));
                return ok("data", new ArrayList<>(pages.subList(from, Math.min(pages.size(), from + n))));
            }
            default:
                throw new Fail("Неизвестный метод " + method);
        }
    }

    // ---------------------------------------------------------------- methods with more to do

    private Map<String, Object> operatorAuth(Op op, Map<String, Object> p) {
        String token = need(p, "token");
        // before the event: an app that polls with time 0 (none had yet) reads from authTime on
        op.authTime = s.tick();
        if (op.token != null && !op.token.equals(token))
            s.emit(Set.of(op.jabber), map("action", "newAuthorization", "token", token));
        op.token = token;
        op.tokenParams = m(p.get("tokenParams"));
        op.online = true;
        s.onlineChanged(op);

        Map<String, Object> d = operatorJson(op);
        d.put("operatorChannel", op.channel);
        d.put("operatorChannelGCM", op.channelGCM);
        d.put("jabberPassword", op.jabberPassword);
        d.put("orgID", s.orgId);
        Map<String, Object> sites = new LinkedHashMap<>();
        for (Site site : sitesOf(op)) {
            List<Object> siteOps = new ArrayList<>();
            for (String j : site.ops) siteOps.add(map("jabber", j, "fio", s.ops.get(j).fio));
            Map<String, Object> sj = map("id", site.id, "title", site.title, "domain", site.domain,
                    "free", site.paid ? "0" : "1", "weight", site.weight, "operators", siteOps, "messageTemplates", templates(site, op));
            for (String k : new String[]{"crm", "params", "questionCategories", "tabs"}) sj.put(k, site.raw.get(k));
            sites.put(site.id, sj);
        }
        d.put("sites", sites);
        Map<String, Object> opers = new LinkedHashMap<>();
        for (Op o : s.ops.values()) opers.put(o.jabber, operatorJson(o));
        d.put("operators", opers);
        for (String k : new String[]{"sources", "emailSources", "messengers", "usersWithEmail"}) d.put(k, s.data.get(k));
        return ok("descr", "", "dtServer", fmt(System.currentTimeMillis()), "data", d);
    }

    private Map<String, Object> clientsWithNewMessages(Op op, Map<String, Object> p) {
        long lastId = lnum(p.get("lastReceiveID"));
        long from = p.containsKey("dtFrom") ? date(p, "dtFrom") : -1;
        Map<String, Object> res = new LinkedHashMap<>();
        for (Site site : sitesOf(op))
            for (Map<String, Object> v : s.visitors.values()) {
                if (!site.id.equals(v.get("siteID"))) continue;
                List<Object> news = new ArrayList<>();
                for (Map<String, Object> msg : msgs(v))
                    if (lastId > 0 ? lnum(msg.get("id")) > lastId : from >= 0 && (long) msg.get("_t") / 1000 * 1000 > from)
                        news.add(out(msg, op.jabber));
                if (news.isEmpty()) continue;
                Map<String, Object> u = ud(v);
                u.put("newMessages", map("data", news));
                res.put(str(v.get("username")), u);
            }
        return ok("clientsWithNewMessages", res);
    }

    private Map<String, Object> massGetHistory(Op op, Map<String, Object> p) {
        int limit = Math.max(1, num(p.get("limit"), 10));
        List<Map<String, Object>> vs = new ArrayList<>();
        if (!list(p.get("usernames")).isEmpty()) {
            for (Object u : list(p.get("usernames"))) {
                Map<String, Object> v = s.visitors.get(str(u));
                if (v != null && s.siteOf(v).ops.contains(op.jabber)) vs.add(v);
            }
        } else if (num(p.get("haveNoAnswer"), 0) == 1) {
            for (Map<String, Object> v : s.visitors.values())
                if (num(v.get("haveNoAnswer"), 0) == 1 && s.siteOf(v).ops.contains(op.jabber)) vs.add(v);
        } else throw new Fail("Не указаны usernames или haveNoAnswer");
        Map<String, Object> data = new LinkedHashMap<>(), userdata = new LinkedHashMap<>();
        for (Map<String, Object> v : vs) {
            List<Map<String, Object>> all = msgs(v);
            List<Object> last = new ArrayList<>();
            for (Map<String, Object> msg : all.subList(Math.max(0, all.size() - limit), all.size())) last.add(out(msg, op.jabber));
            data.put(str(v.get("username")), last);
            userdata.put(str(v.get("username")), ud(v));
        }
        return ok("data", data, "userdata", userdata);
    }

    private Map<String, Object> getHistory(Op op, Map<String, Object> p) {
        Map<String, Object> v = visitor(op, str(p.get("user")));
        long from = p.containsKey("dtFrom") ? date(p, "dtFrom") : Long.MIN_VALUE;
        long to = p.containsKey("dtTo") ? date(p, "dtTo") : Long.MAX_VALUE;
        List<Object> sel = new ArrayList<>();
        for (Map<String, Object> msg : msgs(v)) {
            long t = (long) msg.get("_t") / 1000 * 1000;
            if (t >= from && t <= to) sel.add(out(msg, op.jabber));
        }
        int limit = num(p.get("limit"), 0);
        return ok("data", limit > 0 ? sel.subList(Math.max(0, sel.size() - limit), sel.size()) : sel);
    }

    private Map<String, Object> getLastChats(Op op, Map<String, Object> p) {
        Site site = s.sites.get(str(p.get("siteID")));
        if (site == null || !site.ops.contains(op.jabber)) throw new Fail("Сайт не найден");
        List<Object> range = list(p.get("dateRange")), limit = list(p.get("limit"));
        long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
        if (range.size() == 2) {
            from = parseDate(str(range.get(0)).trim().split(" ")[0]);
            to = parseDate(str(range.get(1)).trim().split(" ")[0]);
            if (from < 0 || to < 0) throw new Fail("Неверный период");
            to += 86400000L - 1;
        }
        int page = limit.isEmpty() ? 0 : num(limit.get(0), 0), size = limit.size() > 1 ? num(limit.get(1), 10) : 10;
        int count = Math.max(1, num(p.get("count"), 3));
        String oper = str(p.get("operator")), q = str(p.get("search")).toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> v : s.visitors.values()) {
            if (!site.id.equals(v.get("siteID"))) continue;
            List<Map<String, Object>> in = new ArrayList<>();
            boolean byOper = oper.isEmpty() || oper.equals(v.get("_operator")), hit = q.isEmpty();
            for (String k : new String[]{"descr", "username", "email", "phone", "cc"}) hit |= str(v.get(k)).toLowerCase().contains(q);
            for (Map<String, Object> msg : msgs(v)) {
                long t = (long) msg.get("_t");
                if (t < from || t > to) continue;
                in.add(msg);
                byOper |= oper.equals(msg.get("operator"));
                hit |= str(msg.get("text")).toLowerCase().contains(q);
            }
            if (in.isEmpty() || !byOper || !hit) continue;
            Map<String, Object> item = ud(v);
            List<Object> last = new ArrayList<>();
            for (Map<String, Object> msg : in.subList(Math.max(0, in.size() - count), in.size())) last.add(out(msg, op.jabber));
            item.put("messages", last);
            item.put("_last", in.get(in.size() - 1).get("_t"));
            found.add(item);
        }
        found.sort(Comparator.comparingLong(i -> -(long) i.get("_last")));
        List<Object> data = new ArrayList<>();
        for (int i = page * size; i >= 0 && i < found.size() && i < (page + 1) * size; i++) data.add(out(found.get(i), null));
        return ok("data", data);
    }

    private Map<String, Object> changeClient(Op op, Map<String, Object> p) {
        Map<String, Object> v = visitor(op, str(p.get("username")));
        Map<String, Object> keys = m(m(s.siteOf(v).raw.get("params")).get("clientDataKeys"));
        boolean allowEmpty = num(p.get("allowEmpty"), 0) == 1;
        Map<String, Object> fields = new LinkedHashMap<>(), custom = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            String k = e.getKey();
            if (NOT_FIELDS.contains(k)) continue;
            if (k.equals("customData")) {
                for (Map.Entry<String, Object> c : m(e.getValue()).entrySet()) {
                    if (!keys.containsKey(c.getKey())) throw new Fail("Неизвестное поле " + c.getKey());
                    custom.put(c.getKey(), c.getValue());
                }
            } else if (FIELDS.contains(k)) {
                String val = str(e.getValue());
                if (val.isEmpty() && !allowEmpty) continue;
                if (k.equals("descr") && val.isEmpty()) throw new Fail("Имя посетителя не может быть пустым");
                if (k.equals("email") && !val.isEmpty() && !val.contains("@")) throw new Fail("Неверный e-mail");
                fields.put(k.equals("questionCategory") ? "category" : k, val);
            } else if (keys.containsKey(k)) custom.put(k, e.getValue());
            else throw new Fail("Неизвестное поле " + k);
        }
        if (fields.isEmpty() && custom.isEmpty()) throw new Fail("Нет изменений");
        v.putAll(fields);
        m(v.get("customData")).putAll(custom);
        updated(v);
        return ok();
    }

    private Map<String, Object> template(Op op, Map<String, Object> p, boolean save) {
        Site site = s.sites.get(str(p.get("siteID")));
        if (site == null || !site.ops.contains(op.jabber)) throw new Fail("Сайт не найден");
        if (!site.paid) throw new Fail("Шаблоны доступны на платном тарифе");
        String id = str(p.get("id"));
        Map<String, Object> t = null;
        for (Map<String, Object> x : site.templates) if (x.get("id").equals(id)) t = x;
        if ((save && !id.isEmpty() || !save) && (t == null || !op.jabber.equals(t.get("_owner")))) throw new Fail("Шаблон не найден");
        Map<String, Object> r = ok();
        if (save) {
            String cat = str(p.get("categoryID")), text = need(p, "text");
            boolean known = cat.isEmpty();
            for (Object c : list(site.raw.get("templateCategories"))) known |= cat.equals(str(m(c).get("id")));
            if (!known) throw new Fail("Нет такой категории");
            if (t == null) {
                t = s.template(cat, str(p.get("name")), text, op.jabber);
                site.templates.add(t);
                r.put("template", out(t, null));
            }
            t.put("categoryID", cat);
            t.put("name", str(p.get("name")));
            t.put("text", text);
        } else site.templates.remove(t);
        s.emit(Set.of(op.jabber), map("action", "updateMessageTemplates", "siteID", site.id, "data", templates(site, op)));
        return r;
    }

    private Map<String, Object> sendTab(Op op, Map<String, Object> p) {
        Map<String, Object> v = visitor(op, str(p.get("username")));
        paidOnly(v);
        String type = str(p.get("type")), show = str(p.get("showType"));
        Map<String, Object> tab = null;
        for (Object o : list(m(s.siteOf(v).raw.get("tabs")).get(type)))
            if (str(m(o).get("id")).equals(str(p.get("id")))) tab = m(o);
        if (tab == null) throw new Fail("Вкладка не найдена");
        if (!show.equals("show") && !show.equals("button")) throw new Fail("showType: show или button");
        String text = "«" + tab.get("title") + "»";
        if (type.equals("payment")) {  // paymentSumType: fixed (the tab's sumFixed), operator (paymentSum) or client
            String st = str(p.get("paymentSumType")), sum = st.equals("fixed") ? str(tab.get("sumFixed")) : str(p.get("paymentSum"));
            if (!st.equals("client") && (!sum.matches("\\d+([.,]\\d{1,2})?") || sum.matches("0+([.,]0+)?") || !st.equals("fixed") && !st.equals("operator")))
                throw new Fail("Неверная сумма платежа");
            text = "Оплата " + text + ": " + (st.equals("client") ? "сумму указывает посетитель" : sum + " руб.")
                    + (str(p.get("paymentComment")).isEmpty() ? "" : " " + p.get("paymentComment"));
        }
        Map<String, Object> msg = operatorWrites(op, v, "tab", text, p, false);
        msg.put("_tab", map("type", type, "id", tab.get("id"), "showType", show, "answerVariant", str(p.get("answerVariant"))));
        return ok("id", msg.get("id"));
    }

    // ---------------------------------------------------------------- helpers

    /** login/password as typed, or the jabber/jabberPassword returned by operatorAuth. */
    private Op auth(Map<String, Object> p) {
        String login = str(p.get("login")), password = str(p.get("password"));
        for (Op op : s.ops.values())
            if (!password.isEmpty() && (login.equals(op.login) && password.equals(op.password)
                    || login.equals(op.jabber) && password.equals(op.jabberPassword))) return op;
        // Without login and password (the app leaves them out until it has the operator's data),
        // the device's token from the last operatorAuth names the operator.
        Op byToken = login.isEmpty() && password.isEmpty() ? s.opByToken(str(p.get("token"))) : null;
        if (byToken != null) return byToken;
        throw new Fail("Неверный логин или пароль");
    }

    private List<Site> sitesOf(Op op) {
        List<Site> r = new ArrayList<>();
        for (Site site : s.sites.values()) if (site.ops.contains(op.jabber)) r.add(site);
        return r;
    }

    private Map<String, Object> visitor(Op op, String username) {
        Map<String, Object> v = s.visitors.get(username);
        if (v == null || !s.siteOf(v).ops.contains(op.jabber)) throw new Fail("Посетитель не найден");
        return v;
    }

    private void paidOnly(Map<String, Object> v) {
        if (!s.siteOf(v).paid) throw new Fail("Функция доступна на платном тарифе");
    }

    private static Map<String, Object> find(Map<String, Object> v, String id) {
        for (Map<String, Object> msg : msgs(v)) if (msg.get("id").equals(id)) return msg;
        return null;
    }

    private static Map<String, Object> ownMessage(Map<String, Object> v, String id) {
        Map<String, Object> msg = find(v, id);
        if (msg == null) throw new Fail("Сообщение не найдено");
        if (!"operator".equals(msg.get("whoSend"))) throw new Fail("Можно изменить только сообщение оператора");
        return msg;
    }

    /** Stores an operator's message and tells the site's operators (addToHistory; the sender's device skips its own token). */
    private Map<String, Object> operatorWrites(Op op, Map<String, Object> v, String type, String text, Map<String, Object> p, boolean notSender) {
        Map<String, Object> msg = s.addMessage(v, "operator", op.jabber, type, text, System.currentTimeMillis());
        if (str(v.get("_operator")).isEmpty()) v.put("_operator", op.jabber);
        Set<String> to = new HashSet<>(s.siteOf(v).ops);
        if (notSender) to.remove(op.jabber);
        Map<String, Object> ev = out(msg, null);
        ev.put("action", "addToHistory");
        ev.put("username", v.get("username"));
        ev.put("senderToken", str(p.get("token")));
        s.emit(to, ev);
        return msg;
    }

    /** The visitor no longer waits for an answer; true when it did. */
    private boolean solved(Op op, Map<String, Object> v) {
        if (num(v.get("haveNoAnswer"), 0) != 1) return false;
        v.put("haveNoAnswer", 0);
        s.emit(s.siteOf(v).ops, map("action", "clientHaveNoAnswerSolved", "userdata", ud(v), "username", v.get("username"), "operator", op.jabber));
        updated(v);  // the app takes haveNoAnswer from a visitor's userdata (updateClient), not from the event above
        return true;
    }

    private void updated(Map<String, Object> v) {
        s.emit(s.siteOf(v).ops, map("action", "updateClient", "userdata", ud(v), "username", v.get("username")));
    }

    @SuppressWarnings("unchecked")
    private static void record(Map<String, Object> v, String key, Map<String, Object> rec) {
        ((List<Object>) v.computeIfAbsent(key, k -> new ArrayList<>())).add(rec);
    }

    private Map<String, Object> operatorJson(Op o) {
        return map("fio", o.fio, "jabber", o.jabber, "avatar", o.avatar, "online", StandInServer.shown(o),
                "canForwardOnAllOperators", o.canForward, "canViewTyping", o.canViewTyping);
    }

    private Map<String, Object> templates(Site site, Op op) {
        Map<String, Object> cats = new LinkedHashMap<>();
        for (Object c : list(site.raw.get("templateCategories")))
            cats.put(str(m(c).get("id")), map("id", str(m(c).get("id")), "descr", m(c).get("descr"), "siteID", site.id));
        List<Object> own = new ArrayList<>(), shared = new ArrayList<>();
        for (Map<String, Object> t : site.templates)
            if (t.get("_owner") == null) shared.add(out(t, null));
            else if (op.jabber.equals(t.get("_owner"))) own.add(out(t, null));
        return map("categories", cats, "private", own, "shared", shared);
    }

    private static String need(Map<String, Object> p, String key) {
        String v = str(p.get(key));
        if (v.trim().isEmpty()) throw new Fail("Не указано " + key);
        return v;
    }

    private static long date(Map<String, Object> p, String key) {
        long t = parseDate(str(p.get(key)));
        if (t < 0) throw new Fail("Неверная дата " + key);
        return t;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = map("code", 1);
        r.putAll(map(kv));
        return r;
    }
}
