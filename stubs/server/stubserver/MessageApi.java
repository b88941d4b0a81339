/*
 * Stand-in for the app's backend (part of the stub server): unread counters and message lists —
 * the home-feed badge, unread comments and praises on one's articles, system messages.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MessageApi {
	private MessageApi() {
	}

	static void register(Map<String, Req.Endpoint> routes, Store s) {
		// doctorId → data = new items in the home feed since the badge was last cleared
		routes.put("URL_SELALLUNREAD", r -> Store.obj("data", "" + s.unread.getOrDefault(r.id("doctorId"), 0)));
		// doctorId → the home-feed badge is cleared
		routes.put("URL_DELETEALLUNREADMESSAGE", r -> {
			s.unread.remove(r.id("doctorId"));
			return null;
		});
		// doctorId → each fan of that doctor gets one more new item in the home feed
		routes.put("URL_INSERTUNREAD", r -> {
			for (int fan : s.fansOf(r.id("doctorId"))) {
				s.unread.merge(fan, 1, Integer::sum);
			}
			return null;
		});
		// doctorId → data = unread comments + praises + system messages; also each count alone
		routes.put("URL_SELALLUNREADMESSAGE", r -> {
			int me = r.id("doctorId");
			int comments = 0, praises = 0, system = 0;
			for (Store.Comment c : commentsTo(s, me)) {
				comments += s.readComments.contains(me + ":" + c.id) ? 0 : 1;
			}
			for (Store.Mark p : praisesTo(s, me)) {
				praises += p.read ? 0 : 1;
			}
			for (Store.Notice n : noticesTo(s, me)) {
				system += n.read ? 0 : 1;
			}
			return Store.obj("data", "" + (comments + praises + system), "commentCount", "" + comments, "praiseCount",
					"" + praises, "systemCount", "" + system);
		});
		// startIndex, pageSize, doctorId → data [{id, praiseTime, doctor (who praised), article}]:
		// praises by others of doctorId's articles, newest first; the listed ones become read
		routes.put("URL_SELUNREADPRAISE", r -> {
			List<Object> out = new ArrayList<>();
			for (Store.Mark p : r.page(praisesTo(s, r.id("doctorId")))) {
				p.read = true;
				out.add(s.praiseJson(p));
			}
			return Store.obj("data", out);
		});
		// startIndex, pageSize, doctorId → data [{id, pId, commentsTime, commentsContent, doctor
		// (who wrote), reply, article}]: comments by others on doctorId's articles or answering
		// doctorId, newest first; the listed ones become read
		routes.put("URL_SELUNREADCOMMENTS", r -> {
			int me = r.id("doctorId");
			List<Object> out = new ArrayList<>();
			for (Store.Comment c : r.page(commentsTo(s, me))) {
				s.readComments.add(me + ":" + c.id);
				out.add(s.commentJson(c, true));
			}
			return Store.obj("data", out);
		});
		// startIndex, pageSize, doctorId → data [{id, messageTime, messageContent, articleId, doctor (sender)}]
		// newest first; the listed ones become read
		routes.put("URL_SELSYSTEMMESSAGE", r -> {
			List<Object> out = new ArrayList<>();
			for (Store.Notice n : r.page(noticesTo(s, r.id("doctorId")))) {
				n.read = true;
				out.add(Store.obj("id", n.id, "messageTime", "" + n.time, "messageContent", n.content, "articleId", n.articleId,
						"doctor", s.doctorJson(n.fromId)));
			}
			return Store.obj("data", out);
		});
	}

	/** Comments by others on me's articles or answering me, newest first. */
	static List<Store.Comment> commentsTo(Store s, int me) {
		List<Store.Comment> list = new ArrayList<>();
		for (int i = s.comments.size() - 1; i >= 0; i--) {
			Store.Comment c = s.comments.get(i);
			Store.Article a = s.articles.get(c.articleId);
			if (c.doctorId != me && (a != null && a.doctorId == me || c.replyId != null && c.replyId == me)) {
				list.add(c);
			}
		}
		return list;
	}

	/** Praises by others of me's articles, newest first. */
	static List<Store.Mark> praisesTo(Store s, int me) {
		List<Store.Mark> list = new ArrayList<>();
		for (int i = s.praises.size() - 1; i >= 0; i--) {
			Store.Mark p = s.praises.get(i);
			Store.Article a = s.articles.get(p.articleId);
			if (p.doctorId != me && a != null && a.doctorId == me) {
				list.add(p);
			}
		}
		return list;
	}

	static List<Store.Notice> noticesTo(Store s, int me) {
		List<Store.Notice> list = new ArrayList<>();
		for (int i = s.notices.size() - 1; i >= 0; i--) {
			if (s.notices.get(i).doctorId == me) {
				list.add(s.notices.get(i));
			}
		}
		return list;
	}
}
