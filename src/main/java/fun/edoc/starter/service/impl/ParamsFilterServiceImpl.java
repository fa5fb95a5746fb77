/*
 * Trims request and response data to what a handler's metadata declares. At startup init loads a
 * JSON metadata file from edoc.meta-file into a map of controller class name to MetaController.
 * For each call, processMapping finds the Spring MVC handler that best matches the request, and
 * matchApi picks the MetaApi for that handler method by name and parameter types.
 * filterRequestForm then removes undeclared form keys in place, while filterBody parses a JSON
 * body and rebuilds it through put and ProcessField. The rebuild keeps only the declared fields of
 * the request-body parameter or of the result. Without metadata or a matching handler, input is
 * returned unchanged.
 */
package fun.edoc.starter.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONNull;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import fun.edoc.ext.entry.MetaApi;
import fun.edoc.ext.entry.MetaController;
import fun.edoc.ext.entry.MetaObject;
import fun.edoc.ext.entry.MetaTypeEnum;
import fun.edoc.starter.config.EdocConfig;
import fun.edoc.starter.service.ParamsFilterService;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.condition.HeadersRequestCondition;
import org.springframework.web.servlet.mvc.condition.ParamsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PathPatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.ProducesRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.UrlPathHelper;

@Service
public class ParamsFilterServiceImpl implements ParamsFilterService {
    private static final Logger log = LoggerFactory.getLogger(ParamsFilterServiceImpl.class);
    /**
     * A body counts as JSON only if it starts with [ or { and ends with ] or }, and DOTALL lets it
     * span several lines. Leading or trailing whitespace fails the check, and the body then passes
     * through unfiltered.
     */
    private static final Pattern JSON_PATTERN = Pattern.compile("^(?:\\[|\\{).*(?:\\]|\\})$", Pattern.DOTALL);

    @Autowired
    private EdocConfig config;
    @Autowired
    private RequestMappingHandlerMapping requestMapping;
    /**
     * Stays null unless init reads a non-blank metadata file. While it is null, processMapping
     * returns null for every request, which turns filtering off.
     */
    private Map<String /* full class name */, MetaController> metaControllerMap;

    @PostConstruct
    private void init() {
        String metaFile = config.getMetaFile();
        if (StrUtil.isNotBlank(metaFile)) {
            File file;
            try {
                file = ResourceUtils.getFile(metaFile);
            }catch (FileNotFoundException e) {
                log.warn("元数据文件{}路径解析失败", metaFile);
                return;
            }
            if (file.exists()) {
                String json = FileUtil.readUtf8String(file);
                if (StrUtil.isNotBlank(json)) {
                    // The true flag makes Hutool ignore conversion errors instead of failing
                    // startup.
                    metaControllerMap = JSONUtil.toBean(json, new TypeReference<Map<String, MetaController>>(){}, true);
                }
            }else {
                log.warn("元数据文件{}不存在", metaFile);
            }
        }else {
            log.warn("edoc元数据文件路径未配置，将无法使用输入输出参数过滤功能！");
        }
    }

    /**
     * Returns the metadata for the handler Spring would choose for this request. It returns null
     * when metadata is missing, no mapping matches, or the handler has no entry.
     */
    private MetaApi processMapping(HttpServletRequest request) {
        if (null == metaControllerMap) {
            return null;
        }
        // 先确定Spring有没有映射过这个请求，再处理自定义过滤
        // 然后再确定映射的接口在不在
        if (null == request.getAttribute(UrlPathHelper.PATH_ATTRIBUTE)) {
            // 条件匹配需要请求中已设置路径属性
            // The lookup path is the URI without the context path, as the mappings are declared.
            String lookupPath = requestMapping.getUrlPathHelper().getLookupPathForRequest(request);
            request.setAttribute(UrlPathHelper.PATH_ATTRIBUTE, lookupPath);
        }
        // When several mappings match, the best one wins as Spring ranks them, e.g. a literal path
        // before a path variable.
        final Map.Entry<RequestMappingInfo, HandlerMethod> one = requestMapping.getHandlerMethods().entrySet().stream().parallel()
            .filter(entry-> matchRequest(entry.getKey(), request))
            .min((a, b) -> a.getKey().getMatchingCondition(request).compareTo(b.getKey().getMatchingCondition(request), request)).orElse(null);

        // No mapping accepts this path, method, parameters, headers or media types, so there is
        // nothing to filter against.
        if (null == one) {
            return null;
        }
        return matchApi(one.getValue());
    }

    /**
     * Applies each condition of the mapping to the request the way Spring does. An absent or empty
     * condition accepts anything, and a present one rejects the request when getMatchingCondition
     * returns null. Example: a mapping limited to POST fails a GET request at the method check,
     * and the later checks are skipped.
     */
    private boolean matchRequest(RequestMappingInfo rmi, HttpServletRequest request) {
        PatternsRequestCondition patternsCondition = rmi.getPatternsCondition();
        if (null != patternsCondition && !patternsCondition.isEmpty()) {
            if (null == patternsCondition.getMatchingCondition(request)) {
                return false;
            }
        }
        RequestMethodsRequestCondition methodsCondition = rmi.getMethodsCondition();
        if (null != methodsCondition && !methodsCondition.isEmpty()) {
            if (null == methodsCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        ParamsRequestCondition paramsCondition = rmi.getParamsCondition();
        if (null != paramsCondition && !paramsCondition.isEmpty()) {
            if (null == paramsCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        HeadersRequestCondition headersCondition = rmi.getHeadersCondition();
        if (null != headersCondition && !headersCondition.isEmpty()) {
            if (null == headersCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        ConsumesRequestCondition consumesCondition = rmi.getConsumesCondition();
        if (null != consumesCondition && !consumesCondition.isEmpty()) {
            if (null == consumesCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        ProducesRequestCondition producesCondition = rmi.getProducesCondition();
        if (null != producesCondition && !producesCondition.isEmpty()) {
            if (null == producesCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        // Pattern matching is checked in both the older pattern form and the path-pattern form.
        // Whichever one the mapping lacks is null and is skipped.
        PathPatternsRequestCondition pathCondition = rmi.getPathPatternsCondition();
        if (null != pathCondition && !pathCondition.isEmpty()) {
            if (null == pathCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        // This check has no isEmpty guard, so any custom condition that is present must match.
        RequestCondition customCondition = rmi.getCustomCondition();
        if (null != customCondition) {
            if (null == customCondition.getMatchingCondition(request)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Finds the entry by declaring class name, then by method name, then by the overload whose
     * paramTypes equal the method's parameter class names in order. Example:
     * save(java.lang.String, int) matches paramTypes ["java.lang.String", "int"] but not
     * ["java.lang.String"], which differs in length. An inherited handler is looked up under the
     * class that declares it. findAny returns one of several equal entries with no fixed choice.
     */
    private MetaApi matchApi(HandlerMethod handlerMethod) {
        final Method method = handlerMethod.getMethod();
        final MetaController metaController = metaControllerMap.get(method.getDeclaringClass().getName());
        if (null == metaController) {
            return null;
        }
        final List<MetaApi> apis = metaController.getApis().get(method.getName());
        if (null == apis) {
            return null;
        }
        return apis.stream().filter(api->{
            final String [] types = api.getParamTypes();
            final Class [] classes = method.getParameterTypes();
            final int metaParamLen = null == types ? 0 : types.length;
            final int methodParamLen = null == classes ? 0 : classes.length;
            if (metaParamLen != methodParamLen) {
                return false;
            }
            // A method with no parameters matches an entry whose paramTypes is null or empty.
            if (metaParamLen == 0) {
                return true;
            }
            int index = 0;
            for (Class clazz: classes) {
                if (!clazz.getName().equals(types[index++])) {
                    return false ;
                }
            }
            return true;
        }).findAny().orElse(null);
    }

    @Override
    public String filterRequestBody(HttpServletRequest request, String body) {
        return filterBody(request, body, ParamType.IN);
    }
    /**
     * Changes form in place. Empty input returns at once, an unmatched request logs an error and
     * leaves the form untouched, and an api without params clears it.
     */
    @Override
    public void filterRequestForm(HttpServletRequest request, Map<String, String[]> form) {
        if (CollectionUtil.isEmpty(form)) {
            return ;
        }
        final MetaApi api = processMapping(request);
        if (null == api) {
            log.error("url: {} 对应的接口对象未找到", request.getRequestURL());
            return;
        }
        if (CollectionUtil.isEmpty(api.getParams())) {
            form.clear();
            return;
        }
        final Map<String, MetaObject> metaFormMap = new HashMap<>(16);

        // Only non-body params define the allowed keys. An OBJECT param adds its field names, any
        // other type adds its own name, and an OBJECT without fields adds none. Example: params
        // {id: NUMBER, query: OBJECT with fields name and page} allow the keys id, name and page.
        api.getParams().entrySet().stream().filter(e-> !e.getValue().isRequestBody()).forEach(e->{
            if (MetaTypeEnum.OBJECT.equals(e.getValue().getType())) {
                if (CollectionUtil.isNotEmpty(e.getValue().getFields())) {
                    metaFormMap.putAll(e.getValue().getFields());
                }
            }else {
                metaFormMap.put(e.getKey(), e.getValue());
            }
        });
        // The kept entries are collected first and copied back after clear, so the caller's map
        // must be mutable.
        final Map<String, String[]> newForm = form.entrySet().stream().filter(e->metaFormMap.containsKey(e.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        form.clear();
        form.putAll(newForm);
    }

    @Override
    public String filterResponseBody(final HttpServletRequest request, final String body) {
        return filterBody(request, body, ParamType.OUT);
    }

    /**
     * For IN the metadata is the one request-body parameter, and for OUT it is the api result. The
     * parsed body is then rebuilt by put.
     */
    private String filterBody(final HttpServletRequest request, String body, ParamType paramType) {
        // 由于返回值不一定都是json，需要先预判返回类型是否合法
        if (null == body || !JSON_PATTERN.matcher(body).matches()) {
            return body;
        }
        final MetaApi api = processMapping(request);
        if (null == api) {
            log.error("url: {} 对应的接口对象未找到", request.getRequestURL());
            return body;
        }
        MetaObject param;
        if (ParamType.IN.equals(paramType)) {
            final Map<String, MetaObject> params = api.getParams();
            // With no declared params, the body is dropped by returning null.
            if (params.size() == 0) {
                return null;
            }

            final List<MetaObject> ps = params.entrySet().stream().map(e -> e.getValue()).filter(metaObject -> metaObject.isRequestBody()).collect(Collectors.toList());
            if (ps.size() > 1) {
                // Only one request-body parameter can describe a body, so more than one fails with
                // IllegalArgumentException.
                throw new IllegalArgumentException(String.format("请求体的参数个数大于1，请求：%s", request.getRequestURL()));
            }
            // With no request-body parameter the body is dropped too.
            if (ps.isEmpty()) {
                return null;
            }
            param = ps.get(0);
        } else {
            param = api.getResult();
        }
        final JSON raw = JSONUtil.parse(body);
        // The rebuilt tree is serialized again, so the original's whitespace is not kept.
        return JSONUtil.toJsonStr(put(raw, param));
    }

    /**
     * Walks the metadata and the data breadth first, using three queues kept in step. Each pass
     * polls a metadata node, its raw JSON and the result container its parent created, and queues
     * nested arrays and objects for later passes. Example: with metadata OBJECT{name: STRING,
     * tags: ARRAY} and raw {"name":"a","age":3,"tags":["x"]}, the first pass creates the root,
     * copies name, leaves out age, and queues tags with a new JSONArray added to the root. The
     * second pass adds "x" to that array. The method returns the root.
     */
    private JSON put(JSON raw, MetaObject metaObject) {
        // 待处理对象对列，原始对象数据（结构相同），结果对象
        Queue<MetaObject> objectQueue = new LinkedList<>(Arrays.asList(metaObject));
        Queue<JSON> rawQueue = new LinkedList<>(Arrays.asList(raw));
        Queue<JSON> resultQueue = new LinkedList<>();
        JSON root = null;
        MetaObject obj;
        while (null != (obj = objectQueue.poll())) {
            JSON r = rawQueue.poll();
            JSON result = resultQueue.poll();
            // Only the root arrives without a result, because every other node is queued together
            // with the container its parent made.
            if (null == result) { // 未找到，为第一次查找
                if (MetaTypeEnum.ARRAY.equals(obj.getType())) {
                    result = new JSONArray();
                }else {
                    result = new JSONObject();
                }
                if (null == root) {
                    root = result;
                }
            }
            if (null == r) {
                continue;
            }
            // Example: with metadata ARRAY and body {"a":1}, the root is a JSONArray while the raw
            // data is a JSONObject, so the call fails with IllegalArgumentException.
            if (!r.getClass().equals(result.getClass())) { // 原始数据与结果类型需一致
                throw new IllegalArgumentException(String.format("参数格式不正确： %s", r));
            }
            if (r instanceof JSONArray) {
                JSONArray ra = (JSONArray) r;
                JSONArray ia = (JSONArray) result;
                final MetaObject eleObj = obj.getElement();
                // Null elements are dropped and scalars are copied as is. JSON elements are queued
                // against the element metadata with a new JSONObject, which stays empty when there
                // is no element metadata; a queued null would end the loop.
                ra.stream().forEach(ji -> {
                    if (null == ji) {
                        return;
                    }
                    if (!(ji instanceof JSON)) {
                        ia.add(ji);
                    } else {
                        JSONObject jo = new JSONObject();
                        if (null != eleObj) {
                            objectQueue.add(eleObj);
                            rawQueue.add((JSON) ji);
                            resultQueue.add(jo);
                        }
                        ia.add(jo);
                    }
                });
            } else {
                JSONObject ro = (JSONObject) r;
                JSONObject io = (JSONObject) result;
                // Declared fields take priority, and only they are kept. Without fields, a MAP
                // keeps every raw key, each filtered by the single value metadata. Anything else,
                // such as an OBJECT without fields, stays empty.
                if (CollectionUtil.isNotEmpty(obj.getFields())) {
                    obj.getFields().forEach((name, field) -> ProcessField.process(name, field, ro, io, objectQueue, rawQueue, resultQueue));
                }else if (MetaTypeEnum.MAP.equals(obj.getType())) {
                    final MetaObject value = obj.getValue();
                    final Set<String> keys = ro.keySet();
                    keys.forEach(key ->{
                        ProcessField.process(key, value, ro, io, objectQueue, rawQueue, resultQueue);
                    });
                }
            }
        }
        return root;
    }

    /**
     * Copies one named field from the raw object into the result according to its declared type.
     * Scalars are read and set directly, while arrays and objects are queued with a new container
     * for a later pass of put. A value whose JSON kind differs from the declared container type is
     * copied unchanged, and a missing key is left out.
     */
    private static class ProcessField {
        public static void process(String name, MetaObject field, JSONObject ro, JSONObject io, Queue<MetaObject> objectQueue, Queue<JSON> rawQueue, Queue<JSON> resultQueue ) {
            if (null == field) {
                return;
            }
            Object value = null;
            switch (field.getType()) {
                case ARRAY:
                    // A missing key or a JSON null leaves the field out.
                    final Object ja = ro.get(name);
                    if (null != ja && !(ja instanceof JSONNull)) {
                        if (!(ja instanceof JSONArray)) {
                            io.putOpt(name, ja); // 测试字段类型与接口字段不一致情形
                        }else {
                            objectQueue.add(field);
                            rawQueue.add((JSON) ja);
                            value = new JSONArray();
                            resultQueue.add((JSON)value);
                        }
                    }
                    break;
                case MAP:
                // MAP and OBJECT share this branch. put later tells them apart by their fields and
                // type.
                case OBJECT:
                    final Object jo = ro.get(name);
                    if (null != jo && !(jo instanceof JSONNull)) { // 有些字段的值可能为JSONNull
                        if (!(jo instanceof JSONObject)) {
                            io.putOpt(name, jo); // 测试字段类型与接口字段不一致情形
                        }else {
                            objectQueue.add(field);
                            rawQueue.add((JSON) jo);
                            value = new JSONObject();
                            resultQueue.add((JSON)value);
                        }
                    }
                    break;
                case STRING:
                    // getStr converts other values to text, so the number 12 becomes "12".
                    value = ro.getStr(name);
                    break;
                case NUMBER:
                    value = ro.get(name);
                    break;
                case BOOLEAN:
                    value = ro.getBool(name);
                    break;
                default:
                    // Any other type is logged, and the field is left out.
                    log.error("类型不正确");
            }
            // For a queued array or object, this adds the new container that a later pass fills.
            if (null != value) {
                io.putOpt(name, value);
            }
        }
    }

    /**
     * Chooses which metadata filterBody uses: IN selects the request-body parameter and OUT
     * selects the result.
     */
    private enum ParamType {
        IN,OUT
    }
}
