/*
 * Stand-in for the app's backend (part of the stub server): articles and drafts, their
 * comments, praises, collects and views, and the tags (marks) that searches keep.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ArticleApi {
	private ArticleApi() {
	}

	static void register(Map<String, Req.Endpoint> routes, Store s) {
		// title, content, doctor.id, mark, journalName, dataFrom, isSubmit ("1" publish, "0"
		// draft), address, url ("actualUrl,relativeUrl;" pairs) → data = the article
		routes.put("URL_INSERT", r -> {
			Store.Doctor d = s.needDoctor(r.id("doctor.id"));
			boolean publish = !"0".equals(r.value("isSubmit"));
			if (publish && r.value("title") == null) {
				throw new Req.Fail("标题不能为空");
			}
			Store.Article a = new Store.Article();
			a.id = s.nextId("article");
			a.doctorId = d.id;
			a.title = r.raw("title") == null ? "" : r.raw("title").trim();
			a.content = r.raw("content") == null ? "" : r.raw("content");
			a.mark = r.raw("mark") == null ? "" : r.raw("mark").trim();
			a.journalName = r.raw("journalName");
			a.dataFrom = r.raw("dataFrom");
			a.address = r.raw("address");
			a.submitted = publish;
			a.releaseTime = s.now();
			if (r.raw("url") != null) {
				for (String pair : r.raw("url").split(";")) {
					int comma = pair.lastIndexOf(',');
					if (comma > 0 && comma < pair.length() - 1) {
						a.pictures.add(new String[] { pair.substring(0, comma).trim(), pair.substring(comma + 1).trim() });
					}
				}
			}
			s.articles.put(a.id, a);
			if (publish) {
				for (String t : Store.splitTags(a.mark)) {
					s.tags.merge(t, 1, Integer::sum);
				}
			}
			return Store.obj("data", s.articleJson(a));
		});
		// Queries, with startIndex/pageSize (echoed): id (one article, drafts included);
		// followerId (home feed: own and followed doctors' articles, plus "maybe", a doctor to
		// suggest); condition (title, text, tags or author name contain it); mark (tags contain
		// it); doctorId (by author); issubmit/isSubmit "0" (drafts); none (all published) → data
		routes.put("URL_SELARTICLE", r -> {
			if (r.value("id") != null) {
				List<Object> one = new ArrayList<>();
				if (s.articles.containsKey(r.id("id"))) {
					one.add(s.articleJson(s.articles.get(r.id("id"))));
				}
				return Store.obj("data", one);
			}
			boolean drafts = "0".equals(r.value("issubmit")) || "0".equals(r.value("isSubmit"));
			List<Store.Article> list = new ArrayList<>();
			for (Store.Article a : s.articles.values()) {
				if (a.submitted != drafts) {
					list.add(a);
				}
			}
			list.sort(Store.NEWEST);
			int follower = r.id("followerId");
			String condition = r.has("condition") ? (r.raw("condition") == null ? "" : r.raw("condition").trim()) : null;
			String mark = r.value("mark");
			int author = r.id("doctorId");
			list.removeIf(a -> (r.value("followerId") != null && a.doctorId != follower && !s.follows(follower, a.doctorId))
					|| (condition != null && !matches(s, a, condition))
					|| (mark != null && !(a.mark != null && a.mark.toLowerCase().contains(mark.toLowerCase())))
					|| (r.value("doctorId") != null && a.doctorId != author));
			Map<String, Object> m = Store.obj("startIndex", "" + Math.max(0, r.intValue("startIndex", 0)), "pageSize",
					"" + r.intValue("pageSize", 10), "count", list.size(), "data", s.articlesJson(r.page(list)));
			if (r.value("followerId") != null) {
				m.put("maybe", s.doctorJson(s.suggestion(follower), false));
			}
			return m;
		});
		// id → the article and its praises, collects and comments are removed
		routes.put("URL_DELETEARTICLE", r -> {
			Store.Article a = s.needArticle(r.id("id"));
			s.articles.remove(a.id);
			s.praises.removeIf(p -> p.articleId == a.id);
			s.collects.removeIf(c -> c.articleId == a.id);
			s.comments.removeIf(c -> c.articleId == a.id);
			s.notices.removeIf(n -> n.articleId == a.id);
			return null;
		});
		// articleId, startIndex, pageSize → data = comments newest first; commentsCount, praise, collect
		routes.put("URL_SELCOMMENTSBYART", r -> {
			Store.Article a = s.needArticle(r.id("articleId"));
			List<Object> list = new ArrayList<>();
			for (Store.Comment c : r.page(s.commentsOf(a.id))) {
				list.add(s.commentJson(c, false));
			}
			Map<String, Object> json = s.articleJson(a);
			return Store.obj("data", list, "commentsCount", s.commentsOf(a.id).size(), "praise", json.get("praiseList"),
					"collect", json.get("collectList"));
		});
		// articleId, doctorId, replyId (the doctor answered), pId (the comment answered),
		// commentsContent, commentsType
		routes.put("URL_AddCOMMENTS", r -> {
			Store.Article a = s.needArticle(r.id("articleId"));
			Store.Doctor d = s.needDoctor(r.id("doctorId"));
			String text = r.raw("commentsContent") == null ? "" : r.raw("commentsContent").trim();
			if (text.isEmpty() || text.replace("<br/>", "").trim().isEmpty()) {
				throw new Req.Fail("评论内容不能为空");
			}
			Store.Comment c = new Store.Comment();
			c.id = s.nextId("comment");
			c.articleId = a.id;
			c.doctorId = d.id;
			c.replyId = s.doctor(r.id("replyId")) == null ? null : r.id("replyId");
			c.pId = r.value("pId") == null ? null : r.id("pId");
			c.content = text;
			c.type = r.value("commentsType") == null ? "0" : r.value("commentsType");
			c.time = s.now();
			s.comments.add(c);
			return Store.obj("data", s.commentJson(c, false));
		});
		// articleId, doctorId → the view is recorded
		routes.put("URL_INSERTARTICLEBROWSE", r -> {
			Store.Article a = s.needArticle(r.id("articleId"));
			a.browse++;
			s.browses.add(new long[] { a.id, r.id("doctorId"), s.now() });
			return null;
		});
		// type ("0" add, "1" remove), articleId, doctorId
		routes.put("URL_CHANGEPRAISE", r -> toggle(s, s.praises, r));
		routes.put("URL_CHANGECOLLECT", r -> toggle(s, s.collects, r));
		// startIndex, pageSize, doctorId → data {articleCount, article}: the doctor's articles, most
		// praised, collected and commented first
		routes.put("URL_SELHOTARTICLE", r -> {
			List<Store.Article> list = byAuthor(s, r.id("doctorId"));
			list.sort(Comparator.comparingInt((Store.Article a) -> -(s.marksOf(s.praises, a.id).size()
					+ s.marksOf(s.collects, a.id).size() + s.commentsOf(a.id).size())).thenComparing(Store.NEWEST));
			return Store.obj("data", Store.obj("articleCount", list.size(), "article", s.articlesJson(r.page(list))));
		});
		// startIndex, pageSize, doctorId → data = the doctor's praises [{id, praiseTime, doctor,
		// article}] newest first; praiseCount
		routes.put("URL_SELPRAISE", r -> {
			List<Store.Mark> list = new ArrayList<>();
			for (int i = s.praises.size() - 1; i >= 0; i--) {
				if (s.praises.get(i).doctorId == r.id("doctorId")) {
					list.add(s.praises.get(i));
				}
			}
			List<Object> out = new ArrayList<>();
			for (Store.Mark p : r.page(list)) {
				out.add(s.praiseJson(p));
			}
			return Store.obj("data", out, "praiseCount", list.size());
		});
		// startIndex, pageSize, collectDoctor → collectList [{id, collectTime, collectDoctor,
		// collectArticle}] newest first; collectCount
		routes.put("URL_SELCOLLECTLIST", r -> {
			List<Store.Mark> list = new ArrayList<>();
			for (int i = s.collects.size() - 1; i >= 0; i--) {
				if (s.collects.get(i).doctorId == r.id("collectDoctor")) {
					list.add(s.collects.get(i));
				}
			}
			List<Object> out = new ArrayList<>();
			for (Store.Mark c : r.page(list)) {
				out.add(s.collectJson(c));
			}
			return Store.obj("collectList", out, "collectCount", list.size());
		});
		// → data = tag names, most used first (ten for URL_SELTOPTEN)
		routes.put("URL_SELTOPTEN", r -> Store.obj("data", hotTags(s, 10)));
		routes.put("URL_SELHOTMARK", r -> Store.obj("data", hotTags(s, Integer.MAX_VALUE)));
		// mark → isTrue ("0" not a tag yet, else "1")
		routes.put("URL_ISHASMARK", r -> Store.obj("isTrue", r.value("mark") != null && s.tags.containsKey(r.value("mark")) ? "1" : "0"));
		// marks → a new tag (or one more use of an existing one)
		routes.put("URL_SAVEMARKS", r -> {
			if (r.value("marks") == null) {
				throw new Req.Fail("标签不能为空");
			}
			s.tags.merge(r.value("marks"), 1, Integer::sum);
			return null;
		});
		// mark → its count + 1
		routes.put("URL_UPDATEMARKSCOUNTS", r -> {
			if (r.value("mark") == null) {
				throw new Req.Fail("标签不能为空");
			}
			s.tags.merge(r.value("mark"), 1, Integer::sum);
			return null;
		});
	}

	private static boolean matches(Store s, Store.Article a, String q) {
		String low = q.toLowerCase();
		Store.Doctor d = s.doctor(a.doctorId);
		String name = d == null ? null : d.fields.get("dtrName");
		for (String field : new String[] { a.title, a.content, a.mark, name }) {
			if (field != null && field.toLowerCase().contains(low)) {
				return true;
			}
		}
		return q.isEmpty();
	}

	static List<Store.Article> byAuthor(Store s, int doctorId) {
		List<Store.Article> list = new ArrayList<>();
		for (Store.Article a : s.published()) {
			if (a.doctorId == doctorId) {
				list.add(a);
			}
		}
		return list;
	}

	private static List<Object> hotTags(Store s, int max) {
		List<Map.Entry<String, Integer>> entries = new ArrayList<>(s.tags.entrySet());
		entries.sort((x, y) -> Integer.compare(y.getValue(), x.getValue()));
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < entries.size() && i < max; i++) {
			out.add(entries.get(i).getKey());
		}
		return out;
	}

	private static Map<String, Object> toggle(Store s, List<Store.Mark> all, Req r) {
		Store.Article a = s.needArticle(r.id("articleId"));
		Store.Doctor d = s.needDoctor(r.id("doctorId"));
		if ("1".equals(r.value("type"))) {
			all.removeIf(m -> m.articleId == a.id && m.doctorId == d.id);
			return null;
		}
		for (Store.Mark m : all) {
			if (m.articleId == a.id && m.doctorId == d.id) {
				return null;
			}
		}
		Store.Mark m = new Store.Mark();
		m.id = s.nextId(all == s.praises ? "praise" : "collect");
		m.articleId = a.id;
		m.doctorId = d.id;
		m.time = s.now();
		m.read = d.id == a.doctorId;
		all.add(m);
		return null;
	}
}
