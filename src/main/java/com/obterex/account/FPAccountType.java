/*
 * Lists the account kinds that a login or bind can target; ObterexAccountBridge maps the integers
 * 0 to 4 onto the first five, so UNKOWN is never produced by that mapping.
 */
package com.obterex.account;

public enum FPAccountType {
	EXPRESS(FPAccountType.Category.express_CATEGORY),
	FACEBOOK(FPAccountType.Category.facebook_CATEGORY),
	EMAIL(FPAccountType.Category.email_CATEGORY),
	WECHAT(FPAccountType.Category.wechat_CATEGORY),
	VK(FPAccountType.Category.vk_CATEGORY),
	UNKOWN(FPAccountType.Category.unkown_CATEGORY);

	
	/**
	 * Private grouping with one value per account type; the constructor receives it but keeps no
	 * field for it.
	 */
	private enum Category {  
		express_CATEGORY,  
		email_CATEGORY,  
		facebook_CATEGORY,
		wechat_CATEGORY,
		vk_CATEGORY,  
		unkown_CATEGORY  
	}
	
	FPAccountType(Category category) {
	}
}
