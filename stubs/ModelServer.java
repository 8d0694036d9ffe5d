// A stand-in for the model server, which is not to be had: a small HTTP server that keeps the
// model objects in memory and answers the client's XML requests (create, update, delete, get,
// query, execute). Run it with "java stubs/ModelServer.java PORT", or call start(port) in a test.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ModelServer {
    private static final String EXCEPTIONS = "org.eclipse.maynstall.model.core.exceptions.";
    private static final String ILLEGAL = "java.lang.IllegalArgumentException";

    // An id is plain text or, for a composite one, its key/value pairs sorted by key.
    private record Id(String plain, TreeMap<String, String> parts) {
        @Override
        public String toString() { return plain != null ? plain : parts.toString(); }
    }

    private record Ref(String type, Id id) {}

    // Which attributes and references to answer; null means all. refs maps a key to its depth.
    private record Depth(Set<String> attrs, Map<String, String> refs) {}

    private static final Depth FULL = new Depth(null, null);

    private static final class Obj {
        final String m_type;
        final Id m_id;
        int m_revision = 1;
        final Map<String, String> m_attrs = new LinkedHashMap<>();
        final Map<String, Ref> m_refs = new LinkedHashMap<>();

        Obj(String type, Id id) {
            m_type = type;
            m_id = id;
        }

        Obj copy() {
            Obj o = new Obj(m_type, m_id);
            o.m_revision = m_revision;
            o.m_attrs.putAll(m_attrs);
            o.m_refs.putAll(m_refs);
            return o;
        }
    }

    private static final class Store {
        final Map<String, Map<Id, Obj>> m_objects = new LinkedHashMap<>();
        final Map<String, Integer> m_counters = new HashMap<>();

        Store copy() {
            Store s = new Store();
            for (Map.Entry<String, Map<Id, Obj>> e : m_objects.entrySet()) {
                Map<Id, Obj> objs = new LinkedHashMap<>();
                for (Obj o : e.getValue().values()) {
                    objs.put(o.m_id, o.copy());
                }
                s.m_objects.put(e.getKey(), objs);
            }
            s.m_counters.putAll(m_counters);
            return s;
        }
    }

    private static final class Failure extends RuntimeException {
        final String m_class;

        Failure(String exceptionClass, String message) {
            super(message);
            m_class = exceptionClass;
        }
    }

    private Store m_store = new Store();

    // The state of the request being answered; requests are handled one at a time.
    private Store m_work;
    private Document m_out;
    private Map<String, Ref> m_newIds;
    private Map<Element, Ref> m_assigned;
    private Set<Ref> m_answered;

    public static HttpServer start(int port) throws IOException {
        ModelServer models = new ModelServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", models::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Model server listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = serialize(answer(in.readAllBytes()));
        } catch (Exception e) {
            answer = ("<error class=\"" + e.getClass().getName() + "\" message=\"internal error\"/>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Document answer(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        m_out = factory.newDocumentBuilder().newDocument();
        Element request;
        try {
            request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (SAXException | IOException e) {
            return error(ILLEGAL, "Malformed XML: " + e.getMessage());
        }
        m_work = m_store.copy();
        m_newIds = new HashMap<>();
        m_assigned = new IdentityHashMap<>();
        m_answered = new HashSet<>();
        Element response = (Element) m_out.appendChild(m_out.createElement("response"));
        try {
            List<Element> criteria = children(request, null);
            // Ids first, so that a create may refer by newid to a create that comes later.
            for (Element c : criteria) {
                if (c.getTagName().equals("create")) {
                    assignId(c);
                }
            }
            for (Element c : criteria) {
                apply(c, response);
            }
        } catch (Failure f) {
            return error(f.m_class, f.getMessage());
        } catch (RuntimeException e) {
            return error(e.getClass().getName(), e.getMessage());
        }
        m_store = m_work;
        return m_out;
    }

    private void assignId(Element c) {
        String type = typeOf(c);
        Id id = c.hasAttribute("id") ? readId(c) : null;
        if (id == null) {
            int n = m_work.m_counters.getOrDefault(type, 0);
            do {
                id = new Id(String.valueOf(++n), null);
            } while (get(type, id) != null || m_assigned.containsValue(new Ref(type, id)));
            m_work.m_counters.put(type, n);
        }
        Ref ref = new Ref(type, id);
        m_assigned.put(c, ref);
        if (c.hasAttribute("newid") && m_newIds.put(c.getAttribute("newid"), ref) != null) {
            throw new Failure(ILLEGAL, "Duplicate newid " + c.getAttribute("newid"));
        }
    }

    private void apply(Element c, Element response) {
        String type = typeOf(c);
        switch (c.getTagName()) {
            case "create" -> {
                Id id = m_assigned.get(c).id();
                if (get(type, id) != null) {
                    throw new Failure(EXCEPTIONS + "PersistException", "Object exists: " + type + " " + id);
                }
                Obj o = new Obj(type, id);
                m_work.m_objects.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, o);
                applyBody(o, c);
                Element created = add(response, "created");
                created.setAttribute("type", type);
                if (c.hasAttribute("newid")) {
                    created.setAttribute("newid", c.getAttribute("newid"));
                }
                writeId(created, id);
            }
            case "update" -> {
                Obj o = existing(c);
                if (c.hasAttribute("updatedRevision")
                        && !c.getAttribute("updatedRevision").trim().equals(String.valueOf(o.m_revision))) {
                    throw new Failure(EXCEPTIONS + "RevisionCheckException", "Revision of " + type + " " + o.m_id + " is "
                            + o.m_revision + ", not " + c.getAttribute("updatedRevision"));
                }
                applyBody(o, c);
                o.m_revision++;
                Element updated = add(response, "updated");
                updated.setAttribute("type", type);
                writeId(updated, o.m_id);
                updated.setAttribute("updatedRevision", String.valueOf(o.m_revision));
            }
            case "delete" -> {
                Obj o = existing(c);
                m_work.m_objects.get(o.m_type).remove(o.m_id);
            }
            case "get" -> {
                Ref ref = target(c);
                Obj o = ref == null ? null : find(type, ref.id());
                if (o != null) {
                    answer(response, o, depth(c));
                }
            }
            case "query" -> {
                List<Element> constraints = children(c, "constraint");
                for (Element con : constraints) {
                    if (!"eq".equals(con.getAttribute("op"))) {
                        throw new Failure(ILLEGAL, "Unknown constraint op '" + con.getAttribute("op") + "'");
                    }
                }
                List<Obj> found = new ArrayList<>();
                for (Obj o : ofType(type)) {
                    if (constraints.stream().allMatch(con -> matches(o, con))) {
                        found.add(o);
                    }
                }
                answerAll(response, "query", "type", type, found, depth(c));
            }
            case "execute" -> {
                String proc = c.getAttribute("proc");
                Set<String> args = new HashSet<>();
                for (Element arg : children(c, "arg")) {
                    args.add(arg.getAttribute("value"));
                }
                List<Obj> all = ofType(type);
                if (!proc.equals("id") && all.stream().noneMatch(o -> o.m_attrs.containsKey(proc) || value(o, proc) != null)) {
                    throw new Failure(EXCEPTIONS + "PopulateException", "Unknown procedure '" + proc + "' for " + type);
                }
                List<Obj> found = new ArrayList<>();
                for (Obj o : all) {
                    String value = value(o, proc);
                    if (value != null && args.contains(value)) {
                        found.add(o);
                    }
                }
                answerAll(response, "execute", "class", type, found, FULL);
            }
            default -> throw new Failure(ILLEGAL, "Unknown criterion <" + c.getTagName() + ">");
        }
    }

    private void applyBody(Obj o, Element c) {
        for (Element attr : children(c, "attr")) {
            o.m_attrs.put(attr.getAttribute("key"), "true".equals(attr.getAttribute("null")) ? null : attr.getTextContent());
        }
        for (Element ref : children(c, "ref")) {
            o.m_refs.put(ref.getAttribute("key"), target(ref));
        }
    }

    private boolean matches(Obj o, Element con) {
        String key = con.getAttribute("key");
        if ("true".equals(con.getAttribute("null"))) {
            return value(o, key) == null && o.m_refs.get(key) == null;
        }
        if (con.hasAttribute("type")) {
            Ref want = target(con);
            Ref have = o.m_refs.get(key);
            if (want == null || have == null) {
                return want == have;
            }
            return have.id().equals(want.id()) && (isA(have.type(), want.type()) || isA(want.type(), have.type()));
        }
        String value = value(o, key);
        return value != null && value.equals(con.getTextContent());
    }

    // An attribute, a part of a composite id, or "id" for a plain id.
    private static String value(Obj o, String key) {
        if (o.m_id.plain() != null) {
            return key.equals("id") ? o.m_id.plain() : o.m_attrs.get(key);
        }
        return o.m_id.parts().containsKey(key) ? o.m_id.parts().get(key) : o.m_attrs.get(key);
    }

    // The answer of a query or execute: a ref per object found, then the objects.
    private void answerAll(Element response, String name, String subtypeAttr, String type, List<Obj> found, Depth depth) {
        Element list = add(response, name);
        list.setAttribute("type", type);
        for (Obj o : found) {
            Element ref = add(list, "ref");
            writeId(ref, o.m_id);
            if (!o.m_type.equals(type)) {
                ref.setAttribute(subtypeAttr, o.m_type);
            }
        }
        for (Obj o : found) {
            answer(response, o, depth);
        }
    }

    private void answer(Element response, Obj o, Depth depth) {
        if (depth == null || !m_answered.add(new Ref(o.m_type, o.m_id))) {
            return;
        }
        Element object = add(response, "object");
        object.setAttribute("type", o.m_type);
        writeId(object, o.m_id);
        object.setAttribute("revision", String.valueOf(o.m_revision));
        for (Map.Entry<String, String> a : o.m_attrs.entrySet()) {
            if (depth.attrs() == null || depth.attrs().contains(a.getKey())) {
                Element attr = add(object, "attr");
                attr.setAttribute("key", a.getKey());
                if (a.getValue() == null) {
                    attr.setAttribute("null", "true");
                } else {
                    attr.setTextContent(a.getValue());
                }
            }
        }
        for (Map.Entry<String, Ref> r : o.m_refs.entrySet()) {
            if (depth.refs() == null || depth.refs().containsKey(r.getKey())) {
                Element ref = add(object, "ref");
                ref.setAttribute("key", r.getKey());
                if (r.getValue() != null) {
                    ref.setAttribute("type", r.getValue().type());
                    writeId(ref, r.getValue().id());
                }
            }
        }
        if (depth.refs() != null) {
            for (Map.Entry<String, String> r : depth.refs().entrySet()) {
                Ref ref = o.m_refs.get(r.getKey());
                Obj target = ref == null ? null : find(ref.type(), ref.id());
                if (target != null && !"Lazy".equals(r.getValue())) {
                    answer(response, target, FULL);
                }
            }
        }
    }

    private static Depth depth(Element c) {
        if ("Lazy".equals(c.getAttribute("depth"))) {
            return null;
        }
        Element custom = child(c, "depth");
        if (custom == null) {
            return FULL;
        }
        Set<String> attrs = new LinkedHashSet<>();
        for (Element attr : children(custom, "attr")) {
            attrs.add(attr.getAttribute("key"));
        }
        Map<String, String> refs = new LinkedHashMap<>();
        for (Element ref : children(custom, "ref")) {
            refs.put(ref.getAttribute("key"), ref.getAttribute("depth"));
        }
        return new Depth(attrs.isEmpty() ? null : attrs, refs);
    }

    // The object an element names by id, composite id or newid; null when it names none.
    private Ref target(Element el) {
        String type = el.getAttribute("type");
        if (el.hasAttribute("id")) {
            return new Ref(type, readId(el));
        }
        if (el.hasAttribute("newid")) {
            Ref created = m_newIds.get(el.getAttribute("newid"));
            if (created == null) {
                throw new Failure(ILLEGAL, "Unknown newid " + el.getAttribute("newid"));
            }
            return type.isEmpty() ? created : new Ref(type, created.id());
        }
        return null;
    }

    private static Id readId(Element el) {
        String id = el.getAttribute("id");
        if (!id.equals("COMPOSITE")) {
            return new Id(id, null);
        }
        Element idEl = child(el, "id");
        if (idEl == null) {
            throw new Failure(ILLEGAL, "Composite id without <id> in <" + el.getTagName() + ">");
        }
        TreeMap<String, String> parts = new TreeMap<>();
        for (Element attr : children(idEl, "attr")) {
            parts.put(attr.getAttribute("key"), attr.getTextContent());
        }
        return new Id(null, parts);
    }

    private void writeId(Element el, Id id) {
        if (id.plain() != null) {
            el.setAttribute("id", id.plain());
            return;
        }
        el.setAttribute("id", "COMPOSITE");
        Element idEl = (Element) el.insertBefore(m_out.createElement("id"), el.getFirstChild());
        for (Map.Entry<String, String> part : id.parts().entrySet()) {
            Element attr = add(idEl, "attr");
            attr.setAttribute("key", part.getKey());
            attr.setTextContent(part.getValue());
        }
    }

    private Obj existing(Element c) {
        Ref ref = target(c);
        Obj o = ref == null ? null : find(ref.type(), ref.id());
        if (o == null) {
            throw new Failure(EXCEPTIONS + "NoObjectException", "No object " + typeOf(c) + " " + (ref == null ? "" : ref.id()));
        }
        return o;
    }

    private Obj get(String type, Id id) {
        Map<Id, Obj> objs = m_work.m_objects.get(type);
        return objs == null ? null : objs.get(id);
    }

    // The object of this type or, failing that, of a subtype.
    private Obj find(String type, Id id) {
        Obj o = get(type, id);
        return o != null ? o : ofType(type).stream().filter(sub -> sub.m_id.equals(id)).findFirst().orElse(null);
    }

    private List<Obj> ofType(String type) {
        List<Obj> result = new ArrayList<>();
        for (Map.Entry<String, Map<Id, Obj>> e : m_work.m_objects.entrySet()) {
            if (isA(e.getKey(), type)) {
                result.addAll(e.getValue().values());
            }
        }
        return result;
    }

    private static boolean isA(String type, String superType) {
        if (type.equals(superType)) {
            return true;
        }
        try {
            ClassLoader loader = ModelServer.class.getClassLoader();
            return Class.forName(superType, false, loader).isAssignableFrom(Class.forName(type, false, loader));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static String typeOf(Element c) {
        if (!c.hasAttribute("type")) {
            throw new Failure(ILLEGAL, "<" + c.getTagName() + "> has no type");
        }
        return c.getAttribute("type");
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element el && (name == null || el.getTagName().equals(name))) {
                result.add(el);
            }
        }
        return result;
    }

    private Element add(Element parent, String name) {
        return (Element) parent.appendChild(m_out.createElement(name));
    }

    private Document error(String exceptionClass, String message) throws Exception {
        m_out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element error = (Element) m_out.appendChild(m_out.createElement("error"));
        error.setAttribute("class", exceptionClass);
        error.setAttribute("message", message == null ? "" : message);
        return m_out;
    }

    private static byte[] serialize(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
