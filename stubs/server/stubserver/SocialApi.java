/*
 * Stand-in for the app's backend (part of the stub server): follows and fans, doctor pages,
 * recommended doctors, the activity feed of followed doctors and forwarding an article.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SocialApi {
	private SocialApi() {
	}

	static void register(Map<String, Req.Endpoint> routes, Store s) {
		// type ("0" follow, "1" unfollow), followeredId, followerId
		routes.put("URL_CHANGEFOLLOWERS", r -> {
			Store.Doctor target = s.needDoctor(r.id("followeredId"));
			Store.Doctor me = s.needDoctor(r.id("followerId"));
			if ("1".equals(r.value("type"))) {
				s.follows.removeIf(f -> f.followerId == me.id && f.followeredId == target.id);
				return null;
			}
			if (me == target) {
				throw new Req.Fail("不能关注自己");
			}
			if (!s.follows(me.id, target.id)) {
				Store.Follow f = new Store.Follow();
				f.id = s.nextId("follow");
				f.followerId = me.id;
				f.followeredId = target.id;
				f.time = s.now();
				s.follows.add(f);
			}
			return null;
		});
		// startIndex, pageSize and fansId (the doctor's fans) or followerId (whom the doctor
		// follows) → data [{followerDoctor, followeredDoctor, fansCount, followerCount}], the
		// counts being those of the listed doctor
		routes.put("URL_SELFOLLOWERS", r -> {
			boolean fans = r.value("fansId") != null;
			int of = fans ? r.id("fansId") : r.id("followerId");
			List<Object> out = new ArrayList<>();
			for (int other : r.page(fans ? s.fansOf(of) : s.followedBy(of))) {
				int follower = fans ? other : of;
				int followered = fans ? of : other;
				out.add(Store.obj("followerDoctor", s.doctorJson(follower),
						"followeredDoctor", s.doctorJson(followered), "fansCount", s.fansOf(other).size(),
						"followerCount", s.followedBy(other).size()));
			}
			return Store.obj("data", out);
		});
		// startIndex, pageSize, doctorId → data = the doctors doctorId follows
		routes.put("URL_SELALLFOLLOWDOCTOR", r -> Store.obj("data", s.doctorsJson(r.page(s.followedBy(r.id("doctorId"))))));
		// doctorId, currentId (optional), startIndex, pageSize → data {doctor, hasFollower, fans,
		// follower, articleCount, article (the doctor's articles, newest first)}
		routes.put("URL_SELDOCTORDETIAL", r -> {
			Store.Doctor d = s.needDoctor(r.id("doctorId"));
			List<Store.Article> list = ArticleApi.byAuthor(s, d.id);
			return Store.obj("data", Store.obj("doctor", s.doctorJson(d, false), "hasFollower",
					r.value("currentId") != null && s.follows(r.id("currentId"), d.id) ? "true" : "false", "fans",
					s.fansOf(d.id).size(), "follower", s.followedBy(d.id).size(), "articleCount", list.size(), "article",
					s.articlesJson(r.page(list))));
		});
		// startIndex, pageSize, doctorId → data = the other doctors, most fans first (followed ones
		// stay in the list: RecommendAttention follows between pages it fetches by offset)
		routes.put("URL_SELRECOMMENDATTENTION", r -> Store.obj("data", s.doctorsJson(r.page(recommended(s, r.id("doctorId"), null)))));
		// condition, startIndex, pageSize, doctorId → the same, narrowed to name, hospital,
		// department, position or phone containing the condition
		routes.put("URL_SELRECOMMENDATTEN", r -> Store.obj("data",
				s.doctorsJson(r.page(recommended(s, r.id("doctorId"), r.value("condition") == null ? "" : r.value("condition"))))));
		// doctorId → data = [the doctor to recommend today], or [{id:0}] when everyone is followed
		routes.put("URL_RECOMMENDTODAY", r -> {
			Store.Doctor d = s.suggestion(r.id("doctorId"));
			List<Object> one = new ArrayList<>();
			one.add(d != null ? s.doctorJson(d, false)
					: Store.obj("id", 0, "dtrName", "", "dtrHospital", "", "dtrHeadProtiait", ""));
			return Store.obj("data", one);
		});
		// doctorId → repeated follow rows of that doctor are removed
		routes.put("URL_DELETEREPEAT", r -> {
			int me = r.id("doctorId");
			Set<Integer> seen = new HashSet<>();
			s.follows.removeIf(f -> f.followerId == me && !seen.add(f.followeredId));
			return null;
		});
		// startIndex, pageSize, doctorId → data [{type, time, object}] of the followed doctors,
		// newest first: 1 praise, 2 collect, 3 follow, 4 article, 5 comment
		routes.put("URL_SELDYNAMIC", r -> {
			List<Integer> followed = s.followedBy(r.id("doctorId"));
			List<Object[]> items = new ArrayList<>();
			for (Store.Mark p : s.praises) {
				if (followed.contains(p.doctorId) && s.articles.get(p.articleId).submitted) {
					items.add(new Object[] { p.time, "1", p });
				}
			}
			for (Store.Mark c : s.collects) {
				if (followed.contains(c.doctorId) && s.articles.get(c.articleId).submitted) {
					items.add(new Object[] { c.time, "2", c });
				}
			}
			for (Store.Follow f : s.follows) {
				if (followed.contains(f.followerId)) {
					items.add(new Object[] { f.time, "3", f });
				}
			}
			for (Store.Article a : s.published()) {
				if (followed.contains(a.doctorId)) {
					items.add(new Object[] { a.releaseTime, "4", a });
				}
			}
			for (Store.Comment c : s.comments) {
				if (followed.contains(c.doctorId)) {
					items.add(new Object[] { c.time, "5", c });
				}
			}
			items.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
			List<Object> out = new ArrayList<>();
			for (Object[] it : r.page(items)) {
				Object o = it[2];
				Object object = o instanceof Store.Follow
						? Store.obj("id", ((Store.Follow) o).id, "followerDoctor", s.doctorJson(((Store.Follow) o).followerId),
								"followeredDoctor", s.doctorJson(((Store.Follow) o).followeredId))
						: o instanceof Store.Article ? s.articleJson((Store.Article) o)
						: o instanceof Store.Comment ? s.commentJson((Store.Comment) o, true)
						: "1".equals(it[1]) ? s.praiseJson((Store.Mark) o) : s.collectJson((Store.Mark) o);
				out.add(Store.obj("type", it[1], "time", "" + it[0], "object", object));
			}
			return Store.obj("data", out);
		});
		// articleId, doctorId (the receiver's phone, or id), id (the sender) → a system message
		// to the receiver
		routes.put("URL_ONSITESHARE", r -> {
			Store.Article a = s.needArticle(r.id("articleId"));
			Store.Doctor from = s.needDoctor(r.id("id"));
			Store.Doctor to = s.byUsername(r.value("doctorId"));
			if (to == null) {
				to = s.needDoctor(r.id("doctorId"));
			}
			Store.Notice n = new Store.Notice();
			n.id = s.nextId("notice");
			n.doctorId = to.id;
			n.fromId = from.id;
			n.articleId = a.id;
			String name = from.fields.get("dtrName") == null ? from.fields.get("dtrUsername") : from.fields.get("dtrName");
			n.content = name + "向您转发了文章《" + a.title + "》";
			n.time = s.now();
			s.notices.add(n);
			return null;
		});
	}

	/** Doctors other than doctorId, most fans first, narrowed by a search text. */
	private static List<Integer> recommended(Store s, int doctorId, String condition) {
		List<Integer> ids = new ArrayList<>();
		for (Store.Doctor d : s.doctors.values()) {
			if (d.id == doctorId) {
				continue;
			}
			if (condition != null) {
				boolean hit = false;
				for (String k : new String[] { "dtrName", "dtrHospital", "dtrDepartment", "dtrPosition", "dtrUsername" }) {
					hit |= d.fields.get(k) != null && d.fields.get(k).toLowerCase().contains(condition.toLowerCase());
				}
				if (!hit) {
					continue;
				}
			}
			ids.add(d.id);
		}
		ids.sort((x, y) -> Integer.compare(s.fansOf(y).size(), s.fansOf(x).size()));
		return ids;
	}
}
