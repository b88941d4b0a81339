/*
 * Stand-in for the app's backend (part of the stub server): accounts and profiles — log in,
 * register, find a password, update a profile, departments, feedback, version check.
 */
package stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccountApi {
	private AccountApi() {
	}

	static void register(Map<String, Req.Endpoint> routes, Store s) {
		// dtrUsername, dtrPassword → data.doctor
		routes.put("URL_LOGIN", r -> {
			String user = r.value("dtrUsername");
			String pwd = r.raw("dtrPassword") == null ? "" : r.raw("dtrPassword").trim();
			if (user == null || pwd.isEmpty()) {
				throw new Req.Fail("用户名或密码不能为空");
			}
			Store.Doctor d = s.byUsername(user);
			if (d == null) {
				throw new Req.Fail("该用户不存在");
			}
			if (!pwd.equals(d.fields.get("dtrPassword"))) {
				throw new Req.Fail("密码错误");
			}
			return Store.obj("data", Store.obj("doctor", s.doctorJson(d, true)));
		});
		// dtrUsername, dtrPassword: an empty password only asks whether the phone is free; else
		// the account is created → data = the doctor
		routes.put("URL_REGISTER", r -> {
			String user = r.value("dtrUsername");
			if (user == null) {
				throw new Req.Fail("手机号不能为空");
			}
			if (s.byUsername(user) != null) {
				throw new Req.Fail("该手机号已注册");
			}
			String pwd = r.raw("dtrPassword") == null ? "" : r.raw("dtrPassword");
			if (pwd.isEmpty()) {
				return null;
			}
			Store.Doctor d = new Store.Doctor(s.nextId("doctor"));
			d.fields.put("dtrUsername", user);
			d.fields.put("dtrPassword", pwd);
			d.fields.put("dtrRegistertime", "" + s.now());
			s.doctors.put(d.id, d);
			return Store.obj("data", s.doctorJson(d, true));
		});
		// dtrUsername → data = the doctor with its password
		routes.put("URL_SELPWD", r -> {
			Store.Doctor d = s.byUsername(r.value("dtrUsername"));
			if (d == null) {
				throw new Req.Fail("该手机号未注册");
			}
			return Store.obj("data", s.doctorJson(d, true));
		});
		// id + any EbDoctorInfo fields; fields not sent stay as they were → doctor, data
		routes.put("URL_UPDATE_DOCTORINFO", r -> {
			Store.Doctor d = s.needDoctor(r.id("id"));
			String user = r.value("dtrUsername");
			if (user != null && s.byUsername(user) != null && s.byUsername(user) != d) {
				throw new Req.Fail("该手机号已被其他用户使用");
			}
			for (String k : Store.DOCTOR_FIELDS) {
				String v = r.raw(k);
				if (v == null || "dtrRegistertime".equals(k)) {
					continue;
				}
				if ("dtrUsername".equals(k) || "dtrPassword".equals(k) || "dtrHeadProtiait".equals(k)) {
					// an empty password or avatar (or the text "null") means "keep the stored one"
					if (r.value(k) != null) {
						d.fields.put(k, r.value(k));
					}
				} else if ("dtrAge".equals(k)) {
					String age = birthday(v);
					if (!"?".equals(age)) {
						d.fields.put(k, age);
					}
				} else {
					d.fields.put(k, r.value(k)); // an empty text (or "null") clears the field
				}
			}
			Map<String, Object> doctor = s.doctorJson(d, true);
			return Store.obj("doctor", doctor, "data", doctor);
		});
		// startIndex, pageSize → deptList[{id, deptName}]
		routes.put("URL_SELQUERYDEPARTMENTLIST", r -> {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < s.departments.size(); i++) {
				list.add(Store.obj("id", i + 1, "deptName", s.departments.get(i)));
			}
			return Store.obj("deptList", r.page(list), "count", list.size());
		});
		// feedbackContent, doctorId, feedbackLocation → stored
		routes.put("URL_INSERTACTIVE", r -> {
			if (r.value("feedbackContent") == null) {
				throw new Req.Fail("反馈内容不能为空");
			}
			s.feedback.add(Store.obj("id", s.nextId("feedback"), "feedbackContent", r.value("feedbackContent"), "doctorId",
					r.value("doctorId"), "feedbackLocation", r.raw("feedbackLocation"), "feedbackTime", "" + s.now()));
			return null;
		});
		// startIndex, pageSize, version → versionList[{version, verLog}] (empty when no version is set)
		routes.put("URL_SELVERSION", r -> {
			List<Object> list = new ArrayList<>();
			if (s.version != null) {
				list.add(Store.obj("version", s.version, "verLog", "新版本" + s.version));
			}
			return Store.obj("versionList", list);
		});
	}

	private static final Pattern DATE = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})");

	/**
	 * The birthday as the app reads it back (epoch milliseconds of local midnight): from epoch
	 * milliseconds as is, or from a date text such as "1980-05-06-" (the app sends 年月日 as "-");
	 * null for an empty text, "?" for anything else (kept unchanged).
	 */
	private static String birthday(String v) {
		v = v.trim();
		if (v.isEmpty() || "null".equals(v)) {
			return null;
		}
		if (v.matches("-?\\d{5,}")) {
			return v;
		}
		Matcher m = DATE.matcher(v);
		if (m.find()) {
			try {
				return "" + LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3))).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			} catch (RuntimeException e) {
				return "?";
			}
		}
		return "?";
	}
}
