/*
 * Turns a server base URL plus ids into the request URLs the app calls, mostly with one
 * String.format call using positional placeholders such as %2$s, so an argument's place in the
 * text need not match its place in the list. The class holds no state. Every method depends only
 * on its arguments, except interviewSessionsUrl, which reads the current clock. Ids are inserted
 * as given. Usernames in ssoCheckUrl, userCheck and evaluationsUrl first pass through encode.
 * Nested classes group the tag, answer-upload and custom-assessment URLs.
 */
package com.telvorio.api.utils;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Endpoints {
    
    public static String loggingUrl(String baseurl,String interviewId) {
        return String.format("%1$s/api/v1/candidates/interviews/%2$s/logs/", baseurl, interviewId);
    }
    
    public static String loginUrl(String baseurl) {
    	return String.format("%1$s/api/v1/login/", baseurl);
    }
    
    public static String tokenLoginUrl(String baseurl) {
        return String.format("%1$s/api/internal/oauth2/tokens/", baseurl);
    }
    
    public static String tokenDeleteUrl(String baseurl, String token) {
        return String.format("%1$s/api/internal/oauth2/tokens/%2$s/", baseurl, token);
    }
    
    public static String versionCheckUrl(String baseurl) {
        return String.format("%1$s/api/internal/app-version/", baseurl);
    }

    public static String interviewEvent(String baseurl, String interviewId) {
        return String.format("%1$s/api/v1/candidates/interviews/%2$s/events/", baseurl, interviewId);
    }

    /**
     * Builds exactly the same URL as termsAndConditions; the two differ only in name.
     */
    public static String specialAccommodations(String baseurl, String interviewId) {
        return String.format("%1$s/api/v1/candidates/interviews/%2$s/", baseurl, interviewId);
    }
    
    public static String termsAndConditions(String baseurl, String interviewId) {
    	return String.format("%1$s/api/v1/candidates/interviews/%2$s/", baseurl, interviewId);
    }
    
    public static String interviewCustomStatePut(String baseurl, String id) {
    	return String.format("%1$s/api/v1/positions/00/interviews/%2$s/", baseurl, id);
    }
    
    /**
     * The username is run through encode before it becomes a path segment, so a space, for
     * example, arrives as '+'.
     */
    public static String ssoCheckUrl(String baseurl, String username) {
        return String.format("%1$s/api/internal/users/%2$s/sso/", baseurl, encode(username));
    }
    
    public static String ssoSecretUrl(String baseurl) {
        return String.format("%1$s/integrations/mobile-sso/secret/", baseurl);
    }
    
    public static String ssoLogoutPage(String baseurl) {
    	return String.format("%1$s/accounts/sso/logout/", baseurl);
    }


    public static String autoLoginUrl(String baseUrl, String positionId) {
        return String.format("%1$s/evaluate/auto/%2$s/", baseUrl, positionId);
    }
    
    public static String permissionsUrl(String baseUrl) {
        // The product query parameter comes from a fixed literal, the same one used by the other
        // product-scoped URLs in this class.
        return String.format("%1$s/api/v1/permissions/states/?product=%2$s", baseUrl, "accelerate");
    }
    
    public static String interviewUrl(String baseUrl, String interviewId) {
        return String.format("%1$s/api/v1/candidates/interviews/%2$s/?include=answers,sections", baseUrl, interviewId);
    }

    public static String deepLinkUrl(String baseUrl, String os, String version, String width, String height) {
        // Each device value is placed inside its own bracketed exact-match filter, and none of
        // them passes through encode.
        return String.format("%1$s/api/v1/candidates/deeplinks/?qf=[os.name:exact:%2$s][os.version:exact:%3$s][screen.width:exact:%4$s][screen.height:exact:%5$s]",
                baseUrl, os, version, width, height);
    }

    /**
     * The argument named json is used as-is for the section path segment.
     */
    public static String sectionImageUrl(String baseUrl, String json) {
        return String.format("%1$s/api/v1/interview-sections/%2$s/image/", baseUrl, json);
    }
    
    public static String interviewByEviUrl(String baseUrl, String eviId) {
        // Returns a filtered list query on interviews, matching the id exactly and limited to the
        // fixed product value, rather than a single-resource path.
        return String.format("%1$s/api/v1/interviews/?qf=[id:exact:%2$s]&product=%3$s", baseUrl, eviId, "accelerate");
    }
    
    public static String interviewContext(String baseUrl, String userId) {
        return String.format("%1$s/api/v1/candidates/%2$s/context/", baseUrl, userId);
    }

    public static String fetchTokensUrl(String baseUrl, String interviewId) {
        return String.format("%1$s/api/v1/media/auth/?room=%2$s", baseUrl, interviewId);
    }

    public static String liveCandidateUrl(String baseUrl, String interviewId) {
        return String.format("%1$s/interviews/%2$s/candidate/", baseUrl, interviewId);
    }

    public static String liveManagerUrl(String baseUrl, String interviewId, String sessionId) {
        return String.format("%1$s/interviews/%2$s/manager/%3$s", baseUrl, interviewId, sessionId);
    }

    public static String usersSelf(String baseUrl) {
        return String.format("%1$s/api/v1/users/self", baseUrl);
    }
    
    public static String exitUrl(String baseUrl, String exitUrlId) {
        if (baseUrl == null) {
            // With a null base URL a fixed fallback address is returned, because String.format
            // would otherwise print the text "null" at the start of the URL.
            return "http://www.vendor.example";
        }
        return String.format("%1$s/interviews/%2$s/exit/", baseUrl, exitUrlId);
    }

    public static String videosUrl(String baseUrl, String interviewId) {
        return String.format("%1$s/api/v1/candidates/interviews/%2$s/videos/?include=downloadUrls", baseUrl, interviewId);
    }


    //This expects that the url DOES NOT include the rtsp subdomain
    public static String videosUrlByVideoIdNoRtsp(String baseUrl, String videoId) {
        // Unlike videosUrlByVideoId, this path ends without a trailing slash.
        return String.format("%1$s/api/v1/videos/%2$s", baseUrl, videoId);
    }

    public static String videosUrlByVideoId(String baseUrl, String videoId) {
        return String.format("%1$s/api/v1/videos/%2$s/", baseUrl, videoId);
    }

    public static String videosUrlByVideoIdIncludeDownloadUrls(String baseUrl, String videoId, boolean includeHead){
        // includeHead adds a second include value: true gives
        // ?include=downloadUrls,downloadHeadUrls, and false gives ?include=downloadUrls.
        return String.format("%1$s/api/v1/videos/%2$s/?include=downloadUrls%3$s",
                baseUrl, videoId, includeHead ? ",downloadHeadUrls" : "");
    }

    /*
     * An API endpoints url abstraction. Provides methods to retrieve urls for
     * different endpoints. Methods should be roughly named after the endpoint
     * they provide but this won't be guaranteed. Methods will need to provide
     * any query parameters they need for the endpoint.
     */

    // v1/documents
    public static String documentsUrl(String baseUrl, String documentId) {
    	// No trailing slash here, while documentUrl builds the same path with one.
    	return  String.format("%1$s/api/v1/documents/%2$s", baseUrl, documentId);
    }

    /**
     * beta/positions
     */
    public static String positionsUrl(String baseUrl, int lastOffset, int numPerPage, ComparatorUtils.SortType sort) {
    	// Stays empty for any sort type other than DATE and TITLE, and the URL then carries no qo
    	// ordering.
    	String order = "";
    	
    	// A null sort throws NullPointerException here, because a switch on an enum dereferences
    	// its value.
    	switch (sort) {
			case DATE:
				order = "&qo=-modifyDate";
				break;
			case TITLE:
				order = "&qo=title";
				break;
    	}
    	
    	// order is concatenated onto the format string itself, not passed as an argument. The
    	// argument indexes put numPerPage in qr and lastOffset in qi. For example, offset 40 with
    	// 20 per page gives qr=20&qi=40. %s prints the ints as plain decimal text.
    	return  String.format("%1$s/api/beta/positions/?include=summary,team&qf=[account.id:self.accountId][!isArchived]&qr=%3$s&qi=%2$s&product=%4$s" + order
               , baseUrl, lastOffset, numPerPage, "accelerate");
    }
    
    // v1/positions
    public static String positionUrl(String baseUrl, String positionId) {
        return  String.format("%1$s/api/v1/positions/%2$s/?include=customAssessments", baseUrl, positionId);
    }
    
    //v1/evaluations
    public static String evaluationsUrl(String baseUrl, String username, int lastOffset, int numPerPage, ComparatorUtils.SortType sort, boolean isComplete) {
    	// Chooses the completion filter: true keeps only complete evaluations and false keeps only
    	// incomplete ones.
    	String qf = isComplete ? "[isComplete]" : "[!isComplete]";
    	String order = "";
    	
    	// Only DATE and NAME set an ordering; any other sort type leaves order empty, and a null
    	// sort throws NullPointerException at this switch.
    	switch (sort) {
			case DATE:
				order = "&qo=-modifyDate";
				break;
			case NAME:
				order = "&qo=interview.firstName,interview.lastName";
				break;
    	}
    	
        // The encoded username is matched with iexact. qf is concatenated into the format string,
        // while the argument indexes put numPerPage in qr (index 4) and lastOffset in qi (index
        // 3).
        return  String.format("%1$s/api/v1/evaluations/?qf=[evaluator.username:iexact:%2$s]" + qf + "&qr=%4$s&qi=%3$s&qo=%5$s&product=%6$s",
                baseUrl, encode(username), lastOffset, numPerPage, order, "accelerate");
    }
    
    //v1/interviews
    public static String interviewEvaluatorUrlV1(String baseUrl, String positionId, String interviewId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/", baseUrl, positionId, interviewId);
    }
    
    //v1/positions
    public static String addInterviewUrl(String baseUrl, String positionId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/", baseUrl, positionId);
    }
    
    //v1/answers
    public static String answersUrl(String baseUrl, String positionId, String interviewId) {
        // The list form of answersUrl: it asks for myEvaluation and publicCode in the include
        // list. The overload that takes an answerId addresses a single answer instead.
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/?include=myEvaluation,publicCode&qr=-1",
                baseUrl, positionId, interviewId);
    }

    /**
     * The list form for a session's answers, including only myEvaluation; the overload with an
     * answerId addresses one answer.
     */
    public static String sessionAnswerUrl(String baseUrl, String positionId, String interviewId, String sessionId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/sessions/%4$s/answers/?include=myEvaluation",
                baseUrl, positionId, interviewId, sessionId);
    }

    /**
     * Addresses one answer by id, with no query and no trailing slash, unlike the list overload.
     */
    public static String answersUrl(String baseUrl, String positionId, String interviewId, String answerId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s",
                baseUrl, positionId, interviewId, answerId);
    }

    /**
     * Single-answer form under a session, also without a trailing slash.
     */
    public static String sessionAnswerUrl(String baseUrl, String positionId, String interviewId, String sessionId, String answerId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/sessions/%4$s/answers/%5$s",
                baseUrl, positionId, interviewId, sessionId, answerId);
    }
    
    //v1/comments
    public static String commentsUrl(String baseUrl, String positionId, String interviewId, String answerId) {
        // Comments attached to one answer; the three-id overload below addresses comments on the
        // interview itself.
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/comments/",
                baseUrl, positionId, interviewId, answerId);
    }
    
    //v1/comments
    public static String commentsUrl(String baseUrl, String positionId, String interviewId) {
        // Interview-level comment collection, with no answer segment.
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/comments/",
                baseUrl, positionId, interviewId);
    }
    
    //v1/comments
    public static String commentUrl(String baseUrl, String positionId, String interviewId, String answerId, String commentId) {
        // One comment under an answer; the four-id overload addresses one interview-level comment.
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/comments/%5$s/",
                baseUrl, positionId, interviewId, answerId, commentId);
    }
    
    //v1/comments
    public static String commentUrl(String baseUrl, String positionId, String interviewId, String commentId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/comments/%4$s/",
                baseUrl, positionId, interviewId, commentId);
    }
    
       
    //v1/sections
    public static String sectionsUrl(String baseUrl, String positionId) {
        return  String.format("%1$s/api/v1/positions/%2$s/sections/?include=maxscore&qr=-1", baseUrl, positionId);
    }
    
    //v1/questions
    public static String questionsUrl(String baseUrl, String positionId) {
    	return String.format("%1$s/api/v1/positions/%2$s/questions/", baseUrl, positionId);
    }
    
    //v1/questions  -  same as the one above
    public static String codevueUrl(String baseUrl, String positionId) {
        // Builds exactly the same URL as questionsUrl.
        return String.format("%1$s/api/v1/positions/%2$s/questions/", baseUrl, positionId);
    }
    
    //v1/interviews
    public static String thumbnailUrl(String baseUrl, String interviewId) {
        return  String.format("%1$s/api/v1/interviews/%2$s/thumbnail/", baseUrl, interviewId);
    }

    //v1/user
    public static String userThumbnailUrl(String baseUrl, String userId){
        // Always requests the large size.
        return String.format("%1$s/api/v1/users/%2$s/thumbnail/?size=large", baseUrl, userId);
    }
    
    //v1/decision
    public static String decisionUrl(String baseUrl, String positionId, String interviewId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/decision/",
                baseUrl, positionId, interviewId);
    }
    
    public static String ratingQuestionUrl(String baseUrl, String positionId, String interviewId, String answerId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/ratings/",
                baseUrl, positionId, interviewId, answerId);
    }
    
    public static String ratingInterviewUrl(String baseUrl, String positionId, String interviewId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/ratings/",
                baseUrl, positionId, interviewId);
    }
    
    /*account*/
    
    public static String resetPasswordUrl(String baseUrl) {
    	return String.format("%1$s/accounts/password-recovery/", baseUrl);
    }
    
    //v1/resumes
    public static String resumeUrl(String baseUrl, String interviewId) {
        return String.format("%1$s/api/v1/resumes/%2$s/", baseUrl, interviewId);
    }

    //v1/documents
    public static String documentUrl(String baseUrl, String documentId) {
        return String.format("%1$s/api/v1/documents/%2$s/", baseUrl, documentId);
    }
    
    //linkedin
    public static String linkedInWidgetUrl(String baseUrl, String username) {
        // The username goes in without encode, unlike userCheck. The query is a bare ios flag with
        // no value.
        return String.format("%1$s/linkedin/widget/%2$s/?ios", baseUrl, username);
    }
    
    //v1/accounts
    public static String accountSelf(String baseUrl){
    	return String.format("%1$s/api/v1/accounts/self", baseUrl);
    }
    
    //v1/users
    public static String userCheck(String baseUrl, String username) {
        // Encodes the username first, so for example an '@' becomes %40 in the path segment.
        return  String.format("%1$s/api/v1/users/%2$s/public-profile", baseUrl, encode(username));
    }
    
    //addEvaluator
    public static String addEvaluatorUrl(String baseUrl, String positionId, String interviewId) {
        return  String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/assignments/", 
        		baseUrl, positionId, interviewId);
    }
    
    //v1/evaluators
    public static String evaluatorsUrl(String baseUrl, String positionId, String context) {
        // context is inserted as given into the interviewContext parameter, next to a filter that
        // excludes removed evaluators.
        return  String.format("%1$s/api/v1/positions/%2$s/evaluators/?qf=[!isRemoved]&interviewContext=%3$s", 
        		baseUrl, positionId, context);
    }
    
    //v1/evaluators
    public static String evaluatorSuggestionsUrl(String baseUrl, String positionId, String query) {
        // The query text goes into q without encoding; qr and limit are both fixed at 50.
        return  String.format("%1$s/api/v1/positions/%2$s/evaluators/suggestions/?qr=50&q=%3$s&limit=50", 
        		baseUrl, positionId, query);
    }
    
    public static String shakerEvaluationsUrl(String baseUrl, String shakerUsername, String positionId, String interviewId) {
        return  String.format("%1$s/integrations/shaker/%2$s/%3$s/%4$s/", baseUrl, shakerUsername, positionId, interviewId);
    }

    //Public code generation

    //generate the public code
    public static String publicInterviewCodeUrl(String baseUrl, String positionId, String interviewId) {
        return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/public-link/", baseUrl, positionId, interviewId);
    }

    public static String publicInterviewCodeUrl(String baseUrl, String positionId, String interviewId, String answerId) {
        // A null answerId falls back to the interview-level overload, so one caller can ask for
        // either link with the same call.
        if (answerId == null) {
            return publicInterviewCodeUrl(baseUrl, positionId, interviewId);
        }
        return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/answers/%4$s/public-link/",
                    baseUrl, positionId, interviewId, answerId);
    }

    public static String publicInterviewViewerUrl(String baseUrl, String interviewId) {
        // Everything after '#' is a URL fragment, so the interview id is not sent in the HTTP
        // request and is left for the viewer page to read on the client.
        return String.format("%1$s/viewer/#/interviews/%2$s", baseUrl, interviewId);
    }
    
    public static String publicQuestionViewerUrl(String baseUrl, String questionId) {
    	return String.format("%1$s/viewer/#/questions/%2$s", baseUrl, questionId);
    }
    
    /**
     * Tag URLs at interview and account level. A delete URL is its add URL with the tag id
     * appended.
     */
    public static class Tags {
    	public static String addTagUrl(String baseUrl, String positionId, String interviewId) { 
    		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/tags/", baseUrl, positionId, interviewId); 
    	}
    	
    	public static String deleteTagUrl(String baseUrl, String positionId, String interviewId, String TagId) { 
    		return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/tags/%4$s/", baseUrl, positionId, interviewId, TagId);
    	}

        public static String addAccountTag(String baseurl, String accountId){
            return String.format("%1$s/api/v1/accounts/%2$s/tags/", baseurl, accountId);
        }

    	public static String accountTags(String baseUrl, String accountId) { 
    		// Lists an account's tags with qr=-1, whereas searchTags passes its query text into q
    		// without encoding.
    		return String.format("%1$s/api/v1/accounts/%2$s/tags/?qr=-1", baseUrl, accountId);
        }
    	
    	public static String searchTags(String baseUrl, String accountId, String query) { 
    		return String.format("%1$s/api/v1/accounts/%2$s/tags/?q=%3$s", baseUrl, accountId, query);
        }
    }
    
    /**
     * Upload targets by answer kind: video and verbal answers use their own sub-paths under
     * answer/, and non-recorded answers go to answer/ itself.
     */
    public static class QuestionAnswerUpload {
        public static String videoQuestionUrl(String baseUrl, String interviewId, String questionId) {
            return String.format("%1$s/api/v1/candidates/interviews/%2$s/questions/%3$s/answer/video/",
                    baseUrl, interviewId, questionId);
        }

        public static String audioQuestionUrl(String baseUrl, String interviewId, String questionId) {
            return String.format("%1$s/api/v1/candidates/interviews/%2$s/questions/%3$s/answer/verbal/",
                    baseUrl, interviewId, questionId);
        }

        public static String nonRecordedQuestionUrl(String baseUrl, String interviewId, String questionId) {
            return String.format("%1$s/api/v1/candidates/interviews/%2$s/questions/%3$s/answer/",
                    baseUrl, interviewId, questionId);
        }
    }



	/**
	 * Custom-assessment URLs at account, team, position and interview level, grouped by the banner
	 * comments.
	 */
	public static class CustomAssessments {
        /************************************** GET APIS ********************************************/
        public static String getAllAccountAssessments(String baseUrl, String accountId) {
            return String.format("%1$s/api/v1/accounts/%2$s/customassessments/?include=options,teams", baseUrl, accountId);
        }
        public static String getAllTeamAssessments(String baseUrl, String teamId) {
            return String.format("%1$s/api/v1/teams/%2$s/customassessments/?include=options", baseUrl, teamId);
        }
        public static String getAssessmentOnAccount(String baseUrl, String accountId, String assessmentId) {
            return String.format("%1$s/api/v1/accounts/%2$s/customassessments/%3$s/", baseUrl, accountId, assessmentId);
        }

        /*********************************** Create Assessment API **********************************/
        public static String createAssessmentOnAccount(String baseUrl, String accountId) {
            return String.format("%1$s/api/v1/accounts/%2$s/customassessments/", baseUrl, accountId);
        }

        /************************************* POST APIS ********************************************/
        public static String setAssessmentOnPosition(String baseUrl, String positionId) {
            // Targets the position resource itself, with no customassessments segment.
            return String.format("%1$s/api/v1/positions/%2$s/", baseUrl, positionId);
        }
        public static String setOptionOnInterview(String baseUrl, String positionId, String interviewId,
                                                  String customAssessmentOptionId)
        {
            // Produces exactly the same URL as deleteOptionFromInterview; only the method name
            // differs.
            return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/customassessments/%4$s/",
                    baseUrl, positionId, interviewId, customAssessmentOptionId);
        }
        public static String deleteOptionFromInterview(String baseUrl, String positionId, String interviewId,
                                                       String customAssessmentOptionId)
        {
            return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/customassessments/%4$s/",
                    baseUrl, positionId, interviewId, customAssessmentOptionId);
        }

    }
    
    /**
     * Encodes form-style in ISO-8859-1: letters, digits and . - * _ stay as they are, a space
     * becomes '+', and other characters become %XX bytes in that charset. If the charset is
     * reported as unsupported, the failure is logged when Log.isE is set and an empty string is
     * returned, so callers get an empty segment instead of an exception.
     */
    public static String encode(String target) {
    	String encoded;
    	try {
    		encoded = URLEncoder.encode(target, "ISO-8859-1");
    	} catch (UnsupportedEncodingException uee) {
    		if (Log.isE) Log.e("Endpoints", "Could not encode: "+target);
			encoded = "";
    	}
    	return encoded;
    }


    public static String impersonateUrl(String baseurl, String username) {
        // The username is inserted without encode, unlike ssoCheckUrl and userCheck.
        return String.format("%1$s/accounts/impersonate/%2$s", baseurl, username);
    }

    public static String stopImpersonateUrl(String baseurl) {
        return String.format("%1$s/accounts/stop-impersonate/", baseurl);
    }
    
    public static String netOpinionScore(String baseurl) {
        return String.format("%1$s/api/internal/mean-opinion-score/", baseurl);
    }

    public static String shareJsAuth(String baseurl, String interviewId) {
        // interviewId fills the document parameter, and the authorizations parameter is fixed to
        // read,write.
        return String.format("%1$s/api/v1/sharejs/auth/?document=%2$s&authorizations=read,write", baseurl, interviewId);
    }

    public static String shareJs(String baseurl, String authorization) {
        // The authorization value goes into the query without encoding.
        return String.format("%1$s/iframe/?authentication=%2$s", baseurl, authorization);
    }

    public static String multiSession(String baseUrl, String positionId, String interviewId) {
        return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/sessions/?include=participants,questions,basic,video",
                baseUrl,
                positionId,
                interviewId);
    }

    public static String interviewSessionsUrl(String baseurl, String userId) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Steps back fourteen days from now; Calendar rolls month and year boundaries over as
        // needed.
        cal.add(Calendar.DAY_OF_MONTH, -14);
        //We don't want to use the time, just the date
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date dateWeeksAgo = cal.getTime();

        // SimpleDateFormat uses the default time zone and writes no offset, so the cutoff appears
        // as the local midnight in yyyy-MM-dd'T'00:00:00 form.
        String qf = "[startTimeUTC:after:" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dateWeeksAgo) + "]";
        // A second filter keeps only the three listed statuses; both bracketed filters sit side by
        // side in qf.
        qf += "[status:inenum:not-started,in-progress,not-invited]";

        // Here qf is passed as a format argument, not concatenated, and is inserted without
        // encoding; qr is fixed at 500.
        return String.format("%1$s/api/v1/users/%2$s/interview-sessions/" +
                "?include=basic,interview,position&qo=-startTimeUtc&qr=500&qf=%3$s&product=%4$s",
                baseurl,
                userId,
                qf,
                "accelerate");
    }

    public static String submitFeedback(String baseurl, String positionId, String interviewId, String evaluationId) {
        // Addresses an evaluation by its id, whereas submitEvaluation addresses an evaluator by id
        // under the same interview.
        return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/evaluations/%4$s/", baseurl, positionId, interviewId, evaluationId);
    }

    public static String submitEvaluation(String baseurl, String positionId, String interviewId, String evaluatorId) {
        return String.format("%1$s/api/v1/positions/%2$s/interviews/%3$s/evaluators/%4$s/", baseurl, positionId, interviewId, evaluatorId);
    }

    /**
     * Push Notifications
     */

    public static String pushNotificationsUrl(String baseurl){
        return String.format("%1$s/api/v1/self/devices/", baseurl);
    }

    public static String pushNotificationsDelete(String baseurl, String googleId) {
        // Appends the device id to the same collection path that pushNotificationsUrl returns.
        return String.format("%1$s/api/v1/self/devices/%2$s/", baseurl, googleId);
    }

    public static String evaluationStartedUrl(String baseurl, String evaluationId) {
        // Uses an internal tracking path keyed only by evaluation id, without position or
        // interview segments.
        return String.format("%1$s/api/internal/tracking/evaluation_start/%2$s/", baseurl, evaluationId);
    }
}
