/*
 * Produces the glossary seed as one unmodifiable list of terminology entries, grouped by domain.
 * Each group is tagged with a display label and the address of the glossary it came from. Each
 * pair holds an English term and then its Chinese translation, and the list keeps group order and
 * then array order. Ids are derived from the domain and the English term, so a given term in a
 * given domain gets the same id on every call.
 */
package cn.norlator.student;

import cn.norlator.store.TerminologyRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Built-in English–Chinese glossary entries taken from public glossaries. */
final class TerminologySeedCatalog {
  /**
   * Source addresses are stored on every entry of their group; the course-vocabulary group at the
   * end reuses the education address.
   */
  private static final String CFPB = "https://files-prod.consumerfinance.gov/f/documents/"
      + "cfpb_adult-fin-ed_chinese-style-guide-glossary.pdf";
  private static final String EDU = "https://educationusa.state.gov/"
      + "experience-studying-usa/us-educational-system/glossary";
  private static final String AID = "https://studentaid.gov/articles/financial-aid-dictionary/";
  private static final String USCIS = "https://www.uscis.gov/tools/glossary";

  private TerminologySeedCatalog() {}

  /**
   * Builds fresh entries on each call; because the timestamp is the fixed epoch and the flags are
   * constants, every call yields entries with identical values.
   */
  static List<TerminologyRepository.Entry> defaults() {
    var result = new ArrayList<TerminologyRepository.Entry>();
    add(result, "FINANCE", "CFPB 英中金融术语表", CFPB, new String[][] {
        {"asset", "资产"}, {"bond", "债券"}, {"capital", "资本"}, {"cash flow", "现金流"},
        {"compound interest", "复利"}, {"credit", "信用"}, {"credit report", "信用报告"},
        {"debt", "债务"}, {"default", "违约"}, {"discount rate", "折现率"},
        {"dividend", "股息"}, {"duration", "久期"}, {"equity", "权益"},
        {"financial aid", "经济援助"}, {"financial institution", "金融机构"},
        {"fixed interest rate", "固定利率"}, {"grace period", "宽限期"}, {"income", "收入"},
        {"interest rate", "利率"}, {"investment", "投资"}, {"liability", "负债"},
        {"loan", "贷款"}, {"mortgage", "抵押贷款"}, {"net present value", "净现值"},
        {"principal", "本金"}, {"refinancing", "再融资"}, {"return on investment", "投资回报率"},
        {"scholarship", "奖学金"}, {"subsidized loan", "贴息贷款"},
        {"unsubsidized loan", "非贴息贷款"}, {"variable interest rate", "浮动利率"}});
    add(result, "ACADEMIC_ADMIN", "EducationUSA 美国教育术语表", EDU, new String[][] {
        {"academic adviser", "学业顾问"}, {"academic year", "学年"}, {"admission", "录取"},
        {"alumni", "校友"}, {"bursar", "学校财务办公室"}, {"campus", "校园"},
        {"course", "课程"}, {"credit hour", "学分学时"}, {"degree", "学位"},
        {"department", "院系"}, {"elective", "选修课"}, {"enrollment", "注册入学"},
        {"faculty", "教师队伍"}, {"full-time student", "全日制学生"},
        {"grade point average", "平均绩点"}, {"international student adviser", "国际学生顾问"},
        {"major", "主修专业"}, {"minor", "辅修专业"}, {"office hours", "教师答疑时间"},
        {"orientation", "迎新活动"}, {"prerequisite", "先修课程"}, {"registrar", "注册办公室"},
        {"semester", "学期"}, {"syllabus", "课程大纲"}, {"teaching assistant", "助教"},
        {"transcript", "成绩单"}, {"tuition", "学费"}, {"withdrawal", "退课或退学"}});
    // Shares the ACADEMIC_ADMIN domain with the group above, so the ids of both groups share one
    // prefix, while the label and address differ per group.
    add(result, "ACADEMIC_ADMIN", "Federal Student Aid 词典", AID, new String[][] {
        {"cost of attendance", "就读成本"}, {"deferment", "延期还款"},
        {"dependency status", "受抚养身份"}, {"entrance counseling", "入学贷款咨询"},
        {"FAFSA Submission Summary", "FAFSA 提交摘要"}, {"financial aid offer", "经济援助方案"},
        {"forbearance", "暂缓还款"}, {"grant", "助学金"},
        {"satisfactory academic progress", "令人满意的学业进展"},
        {"Student Aid Index", "学生资助指数"}, {"work-study", "勤工助学"}});
    add(result, "VISA_IMMIGRATION", "USCIS 术语表", USCIS, new String[][] {
        {"F-1 student", "F-1 学生"}, {"Form I-20", "I-20 表格"},
        {"immigration status", "移民身份"}, {"visa", "签证"}, {"employment authorization", "就业许可"},
        {"optional practical training", "选择性实习训练（OPT）"},
        {"curricular practical training", "课程实习训练（CPT）"}});
    // Reuses the education source but files its terms under a domain of their own.
    add(result, "COURSE_ACADEMIC", "课程学业常用词", EDU, new String[][] {
        {"assignment", "作业"}, {"case study", "案例分析"}, {"midterm exam", "期中考试"},
        {"final exam", "期末考试"}, {"group project", "小组项目"}, {"participation", "课堂参与"},
        {"grading rubric", "评分量表"}, {"learning objective", "学习目标"}});
    return List.copyOf(result);
  }

  /**
   * Appends one entry per pair to target, in array order.
   */
  private static void add(List<TerminologyRepository.Entry> target, String domain, String label,
                          String url, String[][] pairs) {
    for (var pair : pairs) {
      // The id is "seed-", the lowercased domain, a dash, and then a slug of the English term, in
      // which runs of non-alphanumerics become one dash and leading or trailing dashes are
      // dropped. So Form I-20 under VISA_IMMIGRATION becomes seed-visa_immigration-form-i-20, and
      // full-time student becomes seed-academic_admin-full-time-student. The domain is not
      // slugged, so its underscore stays.
      target.add(new TerminologyRepository.Entry(
          "seed-" + domain.toLowerCase() + "-" + pair[0].toLowerCase()
              .replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", ""),
          pair[0], pair[1], domain, label, url, true, false, Instant.EPOCH));
    }
  }
}
